/*
 * Holds the REST and geocoding clients and the auth token for the taxi server. A subclass assigns
 * serverApi, geocodeService and errorHandler and then calls configure, which installs the handler
 * and sets the base URL. setAuthToken switches the REST client to an HttpComponents request
 * factory and adds the token header. notifyConnectionChanged calls the connection-state listeners
 * in registration order.
 */
package com.calbeza.eurotaxi.connector;

import android.util.Log;

import com.calbeza.eurotaxi.AppConfig;
import com.calbeza.eurotaxi.RestErrorHandler;
import com.calbeza.eurotaxi.utils.Logger;

import java.util.ArrayList;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class ServerConnection {
    private static final String TAG = ServerConnection.class
            .getCanonicalName();

    private ArrayList<ConnectionStateListener> listeners = new ArrayList<ServerConnection.ConnectionStateListener>();

    public ServerApi serverApi;
	public GeocodeService geocodeService;
	RestErrorHandler errorHandler;

	public void configure() {
		serverApi.setRestErrorHandler(errorHandler);
		applyBaseUrl();
	}
	
	/**
	 * Null means no token, and CoordinatesSender skips sending while it is null.
	 */
	public String authToken;

	public void clearAuthToken() {
	    authToken = null;
    }

	public void addListener(ConnectionStateListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(ConnectionStateListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;

		// Each call replaces the request factory, so timeouts set earlier by applyTimeouts stay on
		// the old factory; applyTimeouts has to run after this to cover the new one.
		serverApi.getRestTemplate().setRequestFactory(new HttpComponentsClientHttpRequestFactory());
		Logger.debug(TAG, "Set authToken.");
		serverApi.setHeader("X-Auth-Token", authToken);
	}

	private void applyBaseUrl() {
		serverApi.setBaseUrl("http://" + AppConfig.host + ":"
		        + AppConfig.httpPort);
	}

	public void notifyConnectionChanged(boolean isConnected) {
		for (ConnectionStateListener listener : listeners) {
			listener.onConnectionStateChanged(isConnected);
		}
	}

	public interface ConnectionStateListener {
        void onConnectionStateChanged(boolean isConnected);
    }

	public void applyTimeouts() {
		ClientHttpRequestFactory currentRequestFactory = serverApi.getRestTemplate().getRequestFactory();
		// Sets 10000 ms connect and read timeouts on either supported factory type; any other
		// factory is left unchanged.
		if(currentRequestFactory instanceof SimpleClientHttpRequestFactory) {
			Log.d("HTTP", "HttpUrlConnection is used");
			((SimpleClientHttpRequestFactory)currentRequestFactory).setConnectTimeout(10000);
			((SimpleClientHttpRequestFactory)currentRequestFactory).setReadTimeout(10000);
		}else if(currentRequestFactory instanceof HttpComponentsClientHttpRequestFactory) {
			Log.d("HTTP", "HttpClient is used");
			((HttpComponentsClientHttpRequestFactory)currentRequestFactory).setReadTimeout(10000);
			((HttpComponentsClientHttpRequestFactory)currentRequestFactory).setConnectTimeout(10000);
		}
	}
}
