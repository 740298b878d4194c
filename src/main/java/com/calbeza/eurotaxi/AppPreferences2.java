package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the default shared preferences. Each getter supplies the value returned when the
 * key was never stored.
 */
public final class AppPreferences2 extends org.a.a.b.l {

    public AppPreferences2(Context context) {
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public Editor newEditor() {
        return new Editor(n());
    }

    public org.a.a.b.h getCounterState() {
        return a("counterState", 0);
    }

    /**
     * Reads -1 until an order id is written.
     */
    public org.a.a.b.j getCounterOrderId() {
        return a("counterOrderId", -1l);
    }

    public org.a.a.b.j getTotalWaitingTime() {
        return a("totalWaitingTime", 0l);
    }

    public org.a.a.b.g getTotalDistance() {
        return a("totalDistance", 0f);
    }

    /**
     * Login state defaults to false; the string getters default to the empty string.
     */
    public org.a.a.b.d isLoggedOn() {
        return a("isLoggedOn", false);
    }

    public org.a.a.b.n getLastAuthToken() {
        return a("lastAuthToken", "");
    }

    public org.a.a.b.n getLocaleLang() {
        return a("localeLang", "");
    }

    public org.a.a.b.n getCallSign() {
        return a("callSign", "");
    }

    public org.a.a.b.n getPassword() {
        return a("password", "");
    }

    /**
     * Defaults to true on a fresh install, as does isUseGoogleNav.
     */
    public org.a.a.b.d isPopupNotificationsTurnedOn() {
        return a("popupNotificationsTurnedOn", true);
    }

    public org.a.a.b.g getTotalPrice() {
        return a("totalPrice", 0f);
    }

    public org.a.a.b.d isUseGoogleNav() {
        return a("isUseGoogleNav", true);
    }

    /**
     * Key strings must match the getters above. Renaming only one side leaves stored values
     * unread.
     */
    public static final class Editor extends org.a.a.b.e<Editor> {

        Editor(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public org.a.a.b.i<Editor> counterOrderIdSetting() {
            return d("counterOrderId");
        }

        public org.a.a.b.i<Editor> totalWaitingTimeSetting() {
            return d("totalWaitingTime");
        }

        public org.a.a.b.f<Editor> totalDistanceSetting() {
            return c("totalDistance");
        }

        public org.a.a.b.c_2<Editor> loggedOnSetting() {
            return b("isLoggedOn");
        }

        public org.a.a.b.m<Editor> lastAuthTokenSetting() {
            return a("lastAuthToken");
        }

        public org.a.a.b.m<Editor> callSignSetting() {
            return a("callSign");
        }

        public org.a.a.b.m<Editor> passwordSetting() {
            return a("password");
        }

        /**
         * Host and ports are written as strings here, though AppConfig holds the ports as ints. No
         * getter above reads these keys.
         */
        public org.a.a.b.m<Editor> hostSetting() {
            return a("host");
        }

        public org.a.a.b.m<Editor> httpPortSetting() {
            return a("httpPort");
        }

        public org.a.a.b.m<Editor> udpPortSetting() {
            return a("udpPort");
        }

        public org.a.a.b.m<Editor> cityForNavigationSetting() {
            return a("cityForNavigation");
        }

        public org.a.a.b.f<Editor> totalPriceSetting() {
            return c("totalPrice");
        }

        public org.a.a.b.c_2<Editor> useGoogleNavSetting() {
            return b("isUseGoogleNav");
        }
    }
}
