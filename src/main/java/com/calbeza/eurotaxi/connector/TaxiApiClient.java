/*
 * Client for the taxi dispatch REST server: each ServerApi call builds an HTTP request, sends it
 * through one shared RestTemplate and returns the deserialized body. Request paths are appended to
 * baseUrl. Every request except login carries an X-Auth-Token header read from the headers map, so
 * setBaseUrl and setHeader must run before the authenticated methods. Every call catches
 * NestedRuntimeException: with a handler set through setRestErrorHandler, the handler is notified
 * and the call returns null (or nothing for sendSos); without one, the exception is rethrown, so
 * callers must handle null whenever a handler is set.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;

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

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public final class TaxiApiClient implements ServerApi {

    /**
     * One template serves every call, and getRestTemplate hands out this same instance, so changes
     * made through it affect all later requests.
     */
    private RestTemplate restTemplate = new RestTemplate();
    /**
     * Holds values stored by setHeader; the request methods read only the X-Auth-Token entry and
     * copy it into each request's headers.
     */
    private HashMap<String, String> headers = new HashMap<String, String>();
    /**
     * Prefix that concat puts before every request path such as /orders/free; set it through
     * setBaseUrl before making calls.
     */
    private String baseUrl = "";
    /**
     * When null, REST failures are rethrown to the caller; when set, they are reported to it and
     * the method returns null.
     */
    private org.androidannotations.rest.spring.api.RestErrorHandler errorHandler;

    public TaxiApiClient(Context context) {
        // Clearing first leaves exactly two converters, Jackson for JSON objects and arrays and
        // then a String converter for plain text, and RestTemplate tries them in list order.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        // Requests go through Apache HttpComponents instead of the template's default request
        // factory.
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
    }

    @Override
    public RestTemplate getRestTemplate() { return restTemplate; }

    @Override
    public void setBaseUrl(String baseUrl) {
        // baseUrl is read when each request is built, so changing it redirects all following
        // requests.
        this.baseUrl = baseUrl;
    }

    @Override
    public void setHeader(String name, String value) {
        // A repeated name overwrites the earlier value, so setting X-Auth-Token again replaces the
        // token used by all following calls.
        headers.put(name, value);
    }

    @Override
    public void setRestErrorHandler(org.androidannotations.rest.spring.api.RestErrorHandler errorHandler) {
        // Passing null turns rethrowing back on.
        this.errorHandler = errorHandler;
    }

    @Override
    public BasicOrderMessage[] getFreeOrders() {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            // Each method asks for JSON responses so the Jackson converter can read the body into
            // the declared type.
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            // The token is looked up at call time, so a token stored after construction is picked
            // up without rebuilding the client.
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            // GET requests carry headers only; this entity has no body.
            HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

            // The body is read as an array with one BasicOrderMessage per element.
            return restTemplate.exchange(baseUrl.concat("/orders/free"), HttpMethod.GET, requestEntity, BasicOrderMessage[].class).getBody();

        } catch (NestedRuntimeException e) {
            // Spring's REST client exceptions extend NestedRuntimeException, so HTTP error
            // statuses, I/O failures and conversion errors all land here, and this check decides
            // between rethrowing and reporting.
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                // Returning null after reporting lets the caller carry on, but it must treat null
                // as a failed request.
                return null;
            }
        }
    }

    /**
     * Reads the driver's accepted orders.
     */
    @Override
    public BasicOrderMessage[] getAcceptedOrders() {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

            // Uses the same request shape as getFreeOrders; only the path differs.
            return restTemplate.exchange(baseUrl.concat("/drivers/acceptedOrders"), HttpMethod.GET, requestEntity, BasicOrderMessage[].class).getBody();

        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    @Override
    public BalanceResponse getBalance() {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

            // The body is read as a single BalanceResponse object rather than an array.
            return restTemplate.exchange(baseUrl.concat("/drivers/getBalance"), HttpMethod.GET, requestEntity, BalanceResponse.class).getBody();

        } catch (NestedRuntimeException e) {
            // Each method repeats this catch block, so a change to error handling has to be made
            // in all of them.
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    @Override
    public Option getOptionsAt(long id, double latitude, double longitude) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

            // Named variables are matched by key, so the order in which they are put into the map
            // does not matter.
            Map<String, Object> uriVariables = new HashMap<String, Object>();
            uriVariables.put("latitude", latitude);
            uriVariables.put("id", id);
            uriVariables.put("longitude", longitude);

            // For example, id 42, latitude 40.4 and longitude -3.7 expand to
            // /orders/42?latitude=40.4&longitude=-3.7 after baseUrl.
            return restTemplate.exchange(baseUrl.concat("/orders/{id}?latitude={latitude}&longitude={longitude}"), HttpMethod.GET, requestEntity, Option.class, uriVariables).getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    @Override
    public Option getOption(long id) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

            Map<String, Object> uriVariables = new HashMap<String, Object>();
            uriVariables.put("id", id);

            // Reads the same resource as getOptionsAt without the position query, so for id 7 the
            // path becomes /orders/7.
            return restTemplate.exchange(baseUrl.concat("/orders/{id}"), HttpMethod.GET, requestEntity, Option.class, uriVariables).getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    /**
     * date is "" for the whole account, or a month such as "2017/03" (StatisticsDate.getDateForUrl).
     */
    @Override
    public StatisticsEntry[] getStatistics(String date) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

            Map<String, String> uriVariables = new HashMap<String, String>();
            // The date string is expanded into the path segment after /orders/account/.
            uriVariables.put("date", date);

            // The reply is read as an array with one StatisticsEntry per element.
            return restTemplate.exchange(baseUrl.concat("/orders/account/{date}"), HttpMethod.GET, requestEntity, StatisticsEntry[].class, uriVariables).getBody();

        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    @Override
    public Spending[] getSpendings(String date) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

            Map<String, String> uriVariables = new HashMap<String, String>();
            uriVariables.put("date",date);

            // Follows the same pattern as getStatistics but against /orders/dayHistory, and the
            // reply is read as an array of Spending.
            return restTemplate.exchange(baseUrl.concat("/orders/dayHistory/{date}"), HttpMethod.GET, requestEntity, Spending[].class, uriVariables).getBody();

        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    @Override
    public DummyResponse logout() {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            // An empty map is sent as the POST body, so the request carries nothing beyond the
            // path and the token header.
            MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
            // Passing requestHeaders as the second argument keeps the Accept and token headers on
            // the POST.
            HttpEntity<?> requestEntity = new HttpEntity<Object>(form, requestHeaders);

            return restTemplate.exchange(baseUrl.concat("/drivers/logout"), HttpMethod.POST, requestEntity, DummyResponse.class).getBody();

        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    @Override
    public DummyResponse reportArrivalOnPlace(long id) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
            HttpEntity<?> requestEntity = new HttpEntity<Object>(form, requestHeaders);

            // The map values are Long, and each is turned into text when the id variable is
            // expanded.
            Map<String, Long> uriVariables = new HashMap<String, Long>();
            // The order id goes only into the path; the empty map body carries nothing.
            uriVariables.put("id", id);
            return restTemplate.exchange(baseUrl.concat("/orders/{id}/arrivalOnPlace"), HttpMethod.POST, requestEntity, DummyResponse.class, uriVariables).getBody();

        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    @Override
    public AuthenticationInfo authenticateDriver(DriverInfoMessage msg) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            // No X-Auth-Token is set here, unlike every other request, so login can run before any
            // token has been stored.
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));

            // msg becomes the body and is written by the first registered converter that can
            // handle a DriverInfoMessage.
            HttpEntity<DriverInfoMessage> requestEntity = new HttpEntity<DriverInfoMessage>(msg, requestHeaders);

            // The AuthenticationInfo is returned to the caller as is; this client stores nothing
            // from it.
            return restTemplate.exchange(baseUrl.concat("/drivers/login"), HttpMethod.POST, requestEntity, AuthenticationInfo.class).getBody();

        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    @Override
    public DummyResponse rejectOrder(long id) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
            // Each POST builds a fresh empty LinkedMultiValueMap, so no body state is shared
            // between calls.
            HttpEntity<?> requestEntity = new HttpEntity<Object>(form, requestHeaders);

            Map<String, Long> uriVariables = new HashMap<String, Long>();
            uriVariables.put("id", id);
            // Uses the same POST shape as reportArrivalOnPlace, against /orders/{id}/reject.
            return restTemplate.exchange(baseUrl.concat("/orders/{id}/reject"), HttpMethod.POST, requestEntity, DummyResponse.class, uriVariables).getBody();

        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    /**
     * Books order id for the driver (swipe in the free list, popup button); no other data goes with it.
     */
    @Override
    public DummyResponse bookOrder(long id) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
            HttpEntity<?> requestEntity = new HttpEntity<Object>(form, requestHeaders);

            Map<String, Long> uriVariables = new HashMap<String, Long>();
            uriVariables.put("id", id);
            // Expands to /orders/42/book for id 42, and a failed booking yields null when a
            // handler is set.
            return restTemplate.exchange(baseUrl.concat("/orders/{id}/book"), HttpMethod.POST, requestEntity, DummyResponse.class, uriVariables).getBody();

        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    @Override
    public DummyResponse landPassenger(long id) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            MultiValueMap<String,String> form = new LinkedMultiValueMap<String,String>();
            HttpEntity<?> requestEntity = new HttpEntity<Object>(form, requestHeaders);

            Map<String, Long> uriVariables = new HashMap<String, Long>();
            uriVariables.put("id", id);
            // Uses the same shape as the other id-only POSTs, against /orders/{id}/landPassenger.
            return restTemplate.exchange(baseUrl.concat("/orders/{id}/landPassenger"), HttpMethod.POST, requestEntity, DummyResponse.class, uriVariables).getBody();

        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    @Override
    public CreateOrderResponse createOrder() {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();

            HttpEntity<?> requestEntity = new HttpEntity<Object>(form, requestHeaders);

            // Posts to /orders with an empty body and no order details, and reads the reply as
            // CreateOrderResponse.
            return restTemplate.exchange(baseUrl.concat("/orders"), HttpMethod.POST, requestEntity, CreateOrderResponse.class).getBody();

        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    @Override
    public DummyResponse finishTrip(long id, TripFinishingMessage msg) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            // Unlike the id-only POSTs, the body here is msg itself rather than an empty map.
            HttpEntity<TripFinishingMessage> requestEntity = new HttpEntity<TripFinishingMessage>(msg, requestHeaders);

            Map<String, Long> uriVariables = new HashMap<String, Long>();
            uriVariables.put("id", id);
            // The id selects the order in the path while the trip details travel in the body.
            return restTemplate.exchange(baseUrl.concat("/orders/{id}/finishTrip"), HttpMethod.POST, requestEntity, DummyResponse.class, uriVariables).getBody();

        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    @Override
    public DummyResponse cancelOrder(long id, CancelOrderMessage msg) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            // Uses the same layout as finishTrip, with the id in the path and the
            // CancelOrderMessage as the body.
            HttpEntity<CancelOrderMessage> requestEntity = new HttpEntity<CancelOrderMessage>(msg, requestHeaders);

            Map<String, Long> uriVariables = new HashMap<String, Long>();
            uriVariables.put("id", id);
            return restTemplate.exchange(baseUrl.concat("/orders/{id}/cancel"), HttpMethod.POST, requestEntity, DummyResponse.class, uriVariables).getBody();

        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

    @Override
    public void sendSos(SosMessage msg) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
            requestHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

            // The SOS message is the body, and like the other calls it carries the stored token.
            HttpEntity<SosMessage> requestEntity = new HttpEntity<SosMessage>(msg, requestHeaders);

            // No response type: the response body is ignored
            restTemplate.exchange(baseUrl.concat("/orders/createSos"), HttpMethod.POST, requestEntity, (Class<Object>) null);

        } catch (NestedRuntimeException e) {
            // Without a handler the exception propagates, as in every other method.
            if (errorHandler == null) {
                throw e;
            } else {
                // With a handler the failure is only reported, and since the method is void the
                // caller gets no sign of it.
                errorHandler.onRestClientExceptionThrown(e);
            }
        }
    }
}
