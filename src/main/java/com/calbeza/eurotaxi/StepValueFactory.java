package com.calbeza.eurotaxi;

import android.content.Context;

/**
 * Takes its bounds and steps from the AppPreferences instance, loaded once at creation.
 */
public final class StepValueFactory extends StepValueGenerator {

    private Context context;

    private StepValueFactory(Context context) {
        this.context = context;
        loadSettings();
    }

    public static StepValueFactory create(Context context) {
        return new StepValueFactory(context);
    }

    private void loadSettings() {
        settings = AppPreferences.getInstance(context);
    }
}
