/*
 * Declares the REST calls the app makes to the taxi server, covering driver authentication, order
 * handling, balance, statistics, spending, options, logout and SOS. ServerConnection drives the
 * implementation through the error-handler setter inherited from RestClientErrorHandling and
 * through the header, base URL and RestTemplate accessors.
 */
package com.calbeza.eurotaxi.connector;

import com.calbeza.eurotaxi.connector.messages.BalanceResponse;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.CancelOrderMessage;
import com.calbeza.eurotaxi.connector.messages.CreateOrderResponse;
import com.calbeza.eurotaxi.connector.messages.DriverInfoMessage;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.SosMessage;
import com.calbeza.eurotaxi.connector.messages.TripFinishingMessage;
import com.calbeza.eurotaxi.counter.Option;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.model.Spending;
import com.calbeza.eurotaxi.model.StatisticsEntry;

import org.springframework.web.client.RestTemplate;

public interface ServerApi extends org.androidannotations.rest.spring.api.RestClientErrorHandling {
	AuthenticationInfo authenticateDriver(DriverInfoMessage driverInfo);
	
	BasicOrderMessage[] getAcceptedOrders();
	BasicOrderMessage[] getFreeOrders();

	CreateOrderResponse createOrder();

	DummyResponse landPassenger(long id);
	DummyResponse cancelOrder(long orderId, CancelOrderMessage message);

	DummyResponse reportArrivalOnPlace(long id);
	DummyResponse rejectOrder(long id);
	DummyResponse bookOrder(long id);
	
	BalanceResponse getBalance();
	StatisticsEntry[] getStatistics(String date);
	Spending[] getSpendings(String filter);
	
	Option getOption(long id);
	Option getOptionsAt(long id, double latitude, double longitude);
	
	DummyResponse logout();
	DummyResponse finishTrip(long orderId, TripFinishingMessage message);
	
	void sendSos(SosMessage sosMessage);

	/**
	 * ServerConnection uses this to send the token as the X-Auth-Token header on later calls.
	 */
	void setHeader(String name, String value);

	void setBaseUrl(String baseUrl);

	/**
	 * Exposed so ServerConnection can swap the request factory and set its timeouts.
	 */
	RestTemplate getRestTemplate();
}
