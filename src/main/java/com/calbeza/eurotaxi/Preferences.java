/*
 * Reads tuning values from Firebase Remote Config and sets analytics user properties. loadDefaults
 * installs the XML defaults, fetchConfig downloads server values in the background and activates
 * them on success, and each getter reads the currently active value by key. Integer settings are
 * read as longs and cast to int.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxi838.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class Preferences {

    public static final String TAG = Preferences.class.getCanonicalName();

    Context context;
    /**
     * Taken when the object is built; fetchConfig calls getInstance again, which returns this same
     * shared instance.
     */
    private FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();

    /**
     * Until this runs, getters for keys with no active value return the library's zero values: 0,
     * 0.0 or false.
     */
    public void loadDefaults() {
        firebaseConfig.setDefaults(R.xml.remote_default_config);
    }

    public int getMinBookingTime() {
        // The cast keeps only the low 32 bits, so values above Integer.MAX_VALUE wrap: 2147483648
        // reads as -2147483648.
        return (int) firebaseConfig.getLong("MIN_BOOKING_TIME");
    }

    public int getMaxBookingTime() {
        return (int) firebaseConfig.getLong("MAX_BOOKING_TIME");
    }

    public int getCoordinatesSendingPeriodMillis() {
        return (int) firebaseConfig.getLong("COORDINATES_SENDING_PERIOD_MILLIS");
    }

    public boolean isShowPopupsEnabled() {
        return firebaseConfig.getBoolean("NEED_TO_SHOW_POPUPS");
    }

    public int getMaximumGoodAccuracy() { return (int) firebaseConfig.getLong("MAXIMUM_GOOD_ACCURACY"); }

    public int getMaximumStayingSpeedKmH() { return (int) firebaseConfig.getLong("MAXIMUM_STAYING_SPEED_KM_H"); }

    public boolean isShowCounterEnabled() {
        return firebaseConfig.getBoolean("NEED_TO_SHOW_COUNTER");
    }

    public boolean isAcquireWakelockEnabled() {
        return firebaseConfig.getBoolean("NEED_TO_ACQUIRE_WAKELOCK");
    }

    public boolean isSosEnabled() { return firebaseConfig.getBoolean("NEED_TO_USE_SOS"); }

    public void fetchConfig() {
        // A cache expiration of 0 asks for fresh values on every call instead of reusing a cached
        // fetch; the library may still throttle requests.
        FirebaseRemoteConfig.getInstance().fetch(0L)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        // Only the success branch activates the fetched values. A failed fetch just
                        // logs and leaves the current values in place.
                        if (task.isSuccessful()) {
                            Logger.debug(TAG, "Fetch Succeeded");
                            // Completion is asynchronous, so getters called before this point
                            // still return the earlier values.
                            firebaseConfig.activateFetched();
                        } else {
                            Logger.debug(TAG, "Fetch Failed");
                        }
                    }
                });

    }

    public void setAnalyticsUserProperties(String callSign, String brand) {
        // Needs context to be set; AppPreferences.init assigns it.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.setUserProperty("call_sign", callSign);
        analytics.setUserProperty("brand", brand);
    }

    public boolean isOnOrderClickDelayEnabled() { return firebaseConfig.getBoolean("ON_ORDER_CLICK_DELAY_ENABLED"); }

    public int getOrderAnimationDurationMs() { return (int) firebaseConfig.getLong("ORDER_ANIMATION_DURATION_MS"); }

    public int getTimeChooserStartTime() { return (int) firebaseConfig.getLong("TIME_CHOOSER_START_TIME"); }

    public int getTimeChooserSmallDifference() { return (int) firebaseConfig.getLong("TIME_CHOOSER_SMALL_DIFFERENCE"); }

    public int getTimeChooserMaxTimeWithSmallDifference() { return (int) firebaseConfig.getLong("TIME_CHOOSER_MAX_TIME_WITH_SMALL_DIFFERENCE"); }

    public int getTimeChooserBigDifference() { return (int) firebaseConfig.getLong("TIME_CHOOSER_BIG_DIFFERENCE"); }

    public int getTimeChooserMaxTime() { return (int) firebaseConfig.getLong("TIME_CHOOSER_MAX_TIME"); }

    public int getUdpMaxMessageTotalWaitingTimeMs() { return (int) firebaseConfig.getLong("UDP_MAX_MESSAGE_TOTAL_WAITING_TIME_MS"); }

    public int getUdpMinMessageWaitingTimeMs() { return (int) firebaseConfig.getLong("UDP_MIN_MESSAGE_WAITING_TIME_MS"); }

    /**
     * Double settings are returned as read, with no cast.
     */
    public double getUdpWaitingRattlingCoefficient() { return firebaseConfig.getDouble("UDP_WAITING_RATTLING_COEFFICIENT"); }

    public double getUdpWaitingMultiplier() { return firebaseConfig.getDouble("UDP_WAITING_MULTIPLIER"); }

    public boolean isShowPopupsOnForcedOrders() { return firebaseConfig.getBoolean("SHOW_POPUPS_ON_FORCED_ORDERS"); }

}
