package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.taxi838.R;

import org.springframework.core.NestedRuntimeException;

/**
 * Process-wide handler that fills every message string once from the application context.
 */
public final class MainRestErrorHandler extends RestErrorHandler {

    private Context context7;
    private static MainRestErrorHandler instance;

    private MainRestErrorHandler(Context context) {
        this.context7 = context;
    }

    public static MainRestErrorHandler getInstance(Context context) {
        if (instance == null) {
            org.a.a.c.c_2 previousNotifier = org.a.a.c.c_2.a((org.a.a.c.c_2) null);
            instance = new MainRestErrorHandler(context.getApplicationContext());
            instance.loadResources();
            org.a.a.c.c_2.a(previousNotifier);
        }
        return instance;
    }

    /**
     * Also sets the inherited context, which the base handler needs before its first call.
     */
    private void loadResources() {
        Resources r = context7.getResources();
        connectionErrorMessage = r.getString(R.string.error_connecting_to_server);
        loginErrorMessage = r.getString(R.string.incorrect_login);
        imeiErrorMessage = r.getString(R.string.incorrect_imei);
        firedErrorMessage = r.getString(R.string.driver_is_fired);
        context = this.context7;
    }

    /**
     * Base handling is wrapped in a Runnable and handed off with zero delay instead of running
     * inline.
     */
    @Override
    public void a(final NestedRuntimeException ex) {
        org.a.a.b_2.a("", new Runnable() {
            @Override
            public void run() {
                MainRestErrorHandler.super.a(ex);
            }
        }, 0l);
    }
}
