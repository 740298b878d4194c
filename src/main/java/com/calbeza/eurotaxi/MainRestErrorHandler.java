/*
 * Application-wide RestErrorHandler. getInstance creates it once with the application context and
 * loads the error strings from resources; each REST error is then handed to the base handler on
 * the UI thread, since the base handler shows toasts.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.taxi838.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.springframework.core.NestedRuntimeException;

public final class MainRestErrorHandler extends RestErrorHandler {

    private Context rootContext;
    private static MainRestErrorHandler instance;

    private MainRestErrorHandler(Context context) {
        this.rootContext = context;
    }

    public static MainRestErrorHandler getInstance(Context context) {
        if (instance == null) {
            // The current view notifier is cleared during construction so nothing registers with a
            // view's notifier, then the previous one is restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new MainRestErrorHandler(context.getApplicationContext());
            instance.loadResources();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void loadResources() {
        Resources r = rootContext.getResources();
        connectionErrorMessage = r.getString(R.string.error_connecting_to_server);
        loginErrorMessage = r.getString(R.string.incorrect_login);
        imeiErrorMessage = r.getString(R.string.incorrect_imei);
        firedErrorMessage = r.getString(R.string.driver_is_fired);
        // The base handler reads messages through context, so it must be set here or every later
        // error would fail.
        context = this.rootContext;
    }

    @Override
    public void onRestClientExceptionThrown(final NestedRuntimeException ex) {
        // Posts with no delay to the UI thread because the base handler creates toasts, which need
        // a thread with a Looper.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainRestErrorHandler.super.onRestClientExceptionThrown(ex);
            }
        }, 0l);
    }
}
