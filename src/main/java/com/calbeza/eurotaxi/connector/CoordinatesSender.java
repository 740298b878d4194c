/*
 * Sends periodic keep-alive messages carrying the device's position over UDP. init starts location
 * updates and a Timer whose period comes from the preferences. Each tick sends only while
 * serverConnection holds an auth token, and when an order is active the message also carries its
 * id and the trip counter's total time and route length. stopSending cancels the timer and stops
 * updates, after which init can start again.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.widget.Toast;

import com.calbeza.eurotaxi.AppConfig;
import com.calbeza.eurotaxi.Preferences;
import com.calbeza.eurotaxi.connector.messages.KeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.counter.GeographicalPoint3D;
import com.calbeza.eurotaxi.counter.LocationTracker;
import com.calbeza.eurotaxi.counter.TaxiCounter;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.service.TaxiService;
import com.calbeza.eurotaxi.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class CoordinatesSender {
    private static final String TAG = CoordinatesSender.class.getCanonicalName();
    /**
     * Static, so the counter is shared by all instances. It starts at 0 and is incremented after
     * each message is built, so the first message carries 0.
     */
    private static int messageId = 0;

	UdpConnector connection;
	TaxiCounter tripCounter;
	AppConfig settings;
	Preferences config;
	ServerConnection serverConnection;
	
	Context context;
	String unknownLocation;
    String connectionErrorMessage;
	LocationTracker locationTracker;
	private Timer timer;

	public void init() {
		Logger.debug(TAG, "init CoordinatesSender");
		// A second init while the timer is running does nothing.
		if (timer == null) {
			locationTracker.startUpdates();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(serverConnection.authToken != null) {
						sendCoordinates();
					}
				}
			}, 0, config.getCoordinatesSendingPeriodMillis());
		}
	}

	public void stopSending() {
		Logger.debug(TAG, "stopSendingCoordinates");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		locationTracker.stopUpdates();
	}

	public void onKeepAliveReceived(ReceiveKeepAliveMessage message) {

	}

	private void sendCoordinates() {
		GeographicalPoint3D curPoint = locationTracker.getCurrentPoint();

		if (curPoint == null) {
			// A missing location only triggers the toast; the message is still built and sent with
			// a null point.
			showToast(unknownLocation);
		}

		Order order = TaxiService.getInstance().getCurrentOrder();
		String language = context.getResources().getConfiguration().locale.getLanguage();

		KeepAliveMessage coordinateMessage;
		if(order == null) {
		    coordinateMessage = new KeepAliveMessage(messageId, curPoint, null, null, null, language);
		} else {
		    coordinateMessage = new KeepAliveMessage(messageId, curPoint, order.orderId, tripCounter.getTotalTime(), tripCounter.getRouteLength(), language);
		}

        synchronized (this) {
			messageId++;
        }

        connection.sendMessage(coordinateMessage);

        Logger.debug(TAG, "Sent coordinates. coordnateMessageId = " + messageId);
    }

	void showToast(String errorMessage) {
		Toast.makeText(context.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
	}
}
