/*
 * Typed access to the default shared preferences. Each getter returns a field handle for one key
 * with its default, which is used when nothing has been stored yet. Editor batches writes to the
 * same keys, so a reader and its matching setting must use the identical key string, for example
 * isLoggedOn() and loggedOnSetting() both use "isLoggedOn".
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.*;

public final class AppPreferences2 extends SharedPreferencesHelper {

    public AppPreferences2(Context context) {
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * A new Editor wraps the same SharedPreferences instance, so its changes are visible through
     * the getters above.
     */
    public Editor newEditor() {
        return new Editor(getSharedPreferences());
    }

    /**
     * Only readable here; Editor has no setting for this key, so it is written through the
     * returned field itself.
     */
    public IntPrefField getCounterState() {
        return intField("counterState", 0);
    }

    /**
     * Reads -1 until some order id has been stored.
     */
    public LongPrefField getCounterOrderId() {
        return longField("counterOrderId", -1l);
    }

    public LongPrefField getTotalWaitingTime() {
        return longField("totalWaitingTime", 0l);
    }

    public FloatPrefField getTotalDistance() {
        return floatField("totalDistance", 0f);
    }

    public BooleanPrefField isLoggedOn() {
        return booleanField("isLoggedOn", false);
    }

    public StringPrefField getLastAuthToken() {
        return stringField("lastAuthToken", "");
    }

    public StringPrefField getLocaleLang() {
        return stringField("localeLang", "");
    }

    public StringPrefField getCallSign() {
        return stringField("callSign", "");
    }

    public StringPrefField getPassword() {
        return stringField("password", "");
    }

    /**
     * Unlike the other boolean flags here, this one reads true until it is explicitly turned off.
     */
    public BooleanPrefField isPopupNotificationsTurnedOn() {
        return booleanField("popupNotificationsTurnedOn", true);
    }

    public FloatPrefField getTotalPrice() {
        return floatField("totalPrice", 0f);
    }

    public BooleanPrefField isUseGoogleNav() {
        return booleanField("isUseGoogleNav", true);
    }

    /**
     * Fluent writer for the same keys; the field methods return typed editors whose calls chain
     * back to this Editor until the changes are applied.
     */
    public static final class Editor extends EditorHelper<Editor> {

        Editor(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public LongPrefEditorField<Editor> counterOrderIdSetting() {
            return longField("counterOrderId");
        }

        public LongPrefEditorField<Editor> totalWaitingTimeSetting() {
            return longField("totalWaitingTime");
        }

        public FloatPrefEditorField<Editor> totalDistanceSetting() {
            return floatField("totalDistance");
        }

        public BooleanPrefEditorField<Editor> loggedOnSetting() {
            return booleanField("isLoggedOn");
        }

        public StringPrefEditorField<Editor> lastAuthTokenSetting() {
            return stringField("lastAuthToken");
        }

        public StringPrefEditorField<Editor> callSignSetting() {
            return stringField("callSign");
        }

        public StringPrefEditorField<Editor> passwordSetting() {
            return stringField("password");
        }

        /**
         * The host, both ports and the navigation city are stored as strings, so any reader of
         * these keys has to use string fields.
         */
        public StringPrefEditorField<Editor> hostSetting() {
            return stringField("host");
        }

        public StringPrefEditorField<Editor> httpPortSetting() {
            return stringField("httpPort");
        }

        public StringPrefEditorField<Editor> udpPortSetting() {
            return stringField("udpPort");
        }

        public StringPrefEditorField<Editor> cityForNavigationSetting() {
            return stringField("cityForNavigation");
        }

        public FloatPrefEditorField<Editor> totalPriceSetting() {
            return floatField("totalPrice");
        }

        public BooleanPrefEditorField<Editor> useGoogleNavSetting() {
            return booleanField("isUseGoogleNav");
        }
    }
}
