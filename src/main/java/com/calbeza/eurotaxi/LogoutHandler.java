/*
 * Ends a driver session and returns to login. handleError records the connection, asks the server
 * to log out unless the action is a connection timeout, then runs logout, which stops the
 * watchdog, the running service and the background service, clears the logged-on flag and opens
 * LoginActivity_ carrying the action and error message.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.Intent;

import com.calbeza.eurotaxi.connector.ConnectionWatchdog;
import com.calbeza.eurotaxi.connector.ServerConnection;
import com.calbeza.eurotaxi.service.BackgroundService_;
import com.calbeza.eurotaxi.service.TaxiService;
import com.calbeza.eurotaxi.utils.Logger;

public class LogoutHandler {

    static final String TAG = LogoutHandler.class.getCanonicalName();
    ServerConnection connector;
    Context context;
    AppPreferences2 preferences;

    public LogoutHandler(Context context) {
        this.context = context;
        this.preferences = new AppPreferences2(context);
    }

    public void handleError(String action, ServerConnection connector, ConnectionWatchdog connectionWatchdog, String errorMessage) {
        this.connector = connector;
        // A timed-out connection skips the server logout call and goes straight to local cleanup.
        if (!"CONNECTION_TIMED_OUT".equals(action)) {
            connector.serverApi.logout();
        }
        logout(action, connectionWatchdog, errorMessage);
    }

    protected void logout(String action, ConnectionWatchdog connectionWatchdog, String errorMessage) {
        // The watchdog timer may not exist yet, so it is cancelled only when set.
        if (connectionWatchdog.timer != null) {
            connectionWatchdog.timer.cancel();
        }
        // Only whether a token exists is logged; its value is masked. connector is null when
        // logout is called without handleError.
        if (this.connector != null && connector.authToken != null) {
            Logger.info(TAG, "Logouting driver. AuthToken = ***");
        } else {
            Logger.info(TAG, "Logouting driver. AuthToken = null");
        }
        if (TaxiService.getInstance() != null) {
            TaxiService.getInstance().logout();
        }
        connectionWatchdog.stopChecking();
        Intent intent = new Intent(context, BackgroundService_.class);
        context.stopService(intent);
        // Clearing this flag makes the stored login state read as logged out.
        preferences.isLoggedOn().put(false);
        Intent loginIntent = new Intent(context, LoginActivity_.class);
        // The login screen receives the triggering action and errorMessage, so it can react to why
        // the session ended.
        loginIntent.setAction(action);
        loginIntent.putExtra("errorMessage", errorMessage);
        context.startActivity(loginIntent);
    }
}
