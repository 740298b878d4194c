/*
 * A broadcast receiver fired by the repeating alarm that TaxiService schedules. Each broadcast
 * calls startService for BackgroundService_, which recreates the service if it was killed. Any
 * exception is logged and not rethrown.
 */
package com.calbeza.eurotaxi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calbeza.eurotaxi.utils.Logger;

public class ServiceRecreator extends BroadcastReceiver {

    private static final String TAG = ServiceRecreator.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive, intent=" + intent);

        try {
            context.startService(BackgroundService_.createFactory(context).get());
        } catch (Exception e) {
            Logger.error(TAG, "Error while running onReceive", e);
        } finally {
            Logger.debug(TAG, "onReceive end, intent=" +intent);
        }
    }

}
