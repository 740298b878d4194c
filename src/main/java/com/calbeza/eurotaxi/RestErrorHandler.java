/*
 * Turns REST client exceptions into user feedback. For HTTP status errors the response body is
 * decoded as UTF-8 and parsed as AuthenticationInfo; the status and, for 403, the server's code
 * then decide between notifying registered listeners and showing a toast. Any other exception
 * shows the generic connection error. context must be set before the first error arrives, because
 * resource strings are reloaded from it on every call.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxi838.R;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

public class RestErrorHandler implements org.androidannotations.rest.spring.api.RestErrorHandler {

    public static final String TAG = RestErrorHandler.class.getCanonicalName();
    Context context;
    String connectionErrorMessage;
    String loginErrorMessage;
    String imeiErrorMessage;
    String firedErrorMessage;
    /**
     * Listeners are notified in registration order; the add and remove checks keep each listener
     * in at most once.
     */
    private ArrayList<ErrorListener> listeners = new ArrayList<>();

    public void addListener(ErrorListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ErrorListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onRestClientExceptionThrown(NestedRuntimeException ex) {
        // Reloaded on every error so the messages follow the current locale; loginErrorMessage is
        // not refreshed here.
        connectionErrorMessage = context.getResources().getString(R.string.error_connecting_to_server);
        imeiErrorMessage = context.getResources().getString(R.string.incorrect_imei);
        firedErrorMessage = context.getResources().getString(R.string.driver_is_fired);

        if (ex instanceof HttpStatusCodeException) {

            HttpStatusCodeException httpStatusCodeException = (HttpStatusCodeException) ex;
            HttpStatus statusCode = httpStatusCodeException.getStatusCode();

            String errorResponse;
            // A body that cannot be decoded shows the connection error and stops, since nothing
            // further can be parsed.
            try {
                errorResponse = new String(httpStatusCodeException.getResponseBodyAsByteArray(),
                        "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, "Can't get response from httpStatusCodeException", e);
                Toast.makeText(context, connectionErrorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            Log.i("MyError", errorResponse);
            ObjectMapper objectMapper = new ObjectMapper();
            // Stays null when the body is empty or not valid AuthenticationInfo JSON, and every
            // status branch below falls back to a fixed resource message in that case.
            AuthenticationInfo authenticationInfo = null;
            try {
                authenticationInfo = objectMapper.readValue(errorResponse, AuthenticationInfo.class);
            } catch (Exception e) {
                Logger.error(TAG, "Failed to convert http error message", e);
            }

            // 403 with no parsable body shows the connection error; UpdateApp or OptionalUpdateApp
            // goes to onUpdateRequired; ActionTemporaryUnavailable goes to onTemporaryUnavailable;
            // any other code shows the server's message.
            if (statusCode.equals(HttpStatus.FORBIDDEN)) {
                if (authenticationInfo == null) {
                    Toast.makeText(context, connectionErrorMessage, Toast.LENGTH_LONG).show();
                } else if ("UpdateApp".equals(authenticationInfo.code) || "OptionalUpdateApp".equals(authenticationInfo.code)) {
                    for (ErrorListener listener : listeners) {
                        listener.onUpdateRequired(authenticationInfo);
                    }
                } else if ("ActionTemporaryUnavailable".equals(authenticationInfo.code)) {
                    for (ErrorListener listener : listeners) {
                        listener.onTemporaryUnavailable(authenticationInfo.message);
                    }
                } else {
                    Toast.makeText(context, authenticationInfo.message, Toast.LENGTH_LONG).show();
                }
            } else if (statusCode.equals(HttpStatus.UNAUTHORIZED)) {
                if (authenticationInfo != null) {
                    Toast.makeText(context, authenticationInfo.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, imeiErrorMessage, Toast.LENGTH_LONG).show();
                }
            } else if (statusCode.equals(HttpStatus.NOT_ACCEPTABLE)) {
                if (authenticationInfo != null) {
                    Toast.makeText(context, authenticationInfo.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, firedErrorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, connectionErrorMessage, Toast.LENGTH_LONG).show();
            }
            Logger.warn(TAG, "Error in REST client: " + ex);

        } else {
            // Non-HTTP failures, such as an unreachable host, land here.
            Logger.info(TAG, "Received not HttpStatusCodeException ", ex);
            Toast.makeText(context.getApplicationContext(), connectionErrorMessage, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Receives server responses that need screen-level handling instead of a toast.
     */
    public interface ErrorListener {

        void onUpdateRequired(AuthenticationInfo info);

        void onTemporaryUnavailable(String message);

    }

}
