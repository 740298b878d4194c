package com.calbeza.eurotaxi;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The application named in the manifest. Keeps itself as the process-wide context and switches the
 * language of the app's strings.
 */
public class EurotaxiApplication extends Application {

    private static EurotaxiApplication instance;

    public static EurotaxiApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Sets the locale of the app's resources, so screens built or recreated afterwards show the
     * strings of that language (e.g. "uk", "ru").
     */
    public void changeLanguage(String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
