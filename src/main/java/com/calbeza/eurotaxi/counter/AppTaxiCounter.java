/*
 * Android-bound single instance of the taxi meter. getInstance builds it once from the application
 * context and sets every collaborator field the base counter reads, then resumes any stored order.
 * The overrides move applyTariff and processLocation onto the UI thread and run loadTariff on a
 * background executor. That way the per-second calls from the base class's Timer thread, and the
 * tariff lookup, do not run their counter work on the calling thread.
 */
package com.calbeza.eurotaxi.counter;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.eurotaxi.AppEnvironment;
import com.calbeza.eurotaxi.AppPreferences;
import com.calbeza.eurotaxi.AppPreferences2;
import com.calbeza.eurotaxi.connector.AppServerConnection;
import com.calbeza.eurotaxi.connector.AppUdpConnector;
import com.calbeza.taxi838.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppTaxiCounter extends TaxiCounter {

    private static AppTaxiCounter instance;
    private Context appContext;

    private AppTaxiCounter(Context context) {
        this.appContext = context;
    }

    public static AppTaxiCounter getInstance(Context context) {
        if (instance == null) {
            // The current notifier is saved and put back after initialization, so the global
            // notifier is left as it was.
            OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the caller's, so the long-lived instance
            // does not hold an Activity.
            instance = new AppTaxiCounter(context.getApplicationContext());
            instance.initDependencies();
            OnViewChangedNotifier.replaceNotifier(previous);

        }
        return instance;
    }

    private void initDependencies() {
        Resources resources = appContext.getResources();
        counterStorage = new AppPreferences2(appContext);
        unknownLocationMessage = resources.getString(R.string.unknown_location_in_counter);
        coordinateProcessor = AndroidTripTracker.getInstance(appContext);
        locationProvider = AndroidLocationTracker.getInstance(appContext);
        tariffSource = AppServerConnection.getInstance(appContext);
        appConfig = AppEnvironment.getInstance(appContext);
        coordinateSettings = AppPreferences.getInstance(appContext);
        connector = AppUdpConnector.getInstance(appContext);
        context = appContext;
        // Must stay last: restoreState may start the counter, which uses locationProvider,
        // tariffSource, counterStorage and connector, all assigned above.
        restoreState();
    }

    @Override
    public void applyTariff(final Option tariff) {
        // A zero delay posts the base logic to the main thread as soon as possible.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AppTaxiCounter.super.applyTariff(tariff);
            }
        }, 0L);
    }

    @Override
    public void processLocation() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AppTaxiCounter.super.processLocation();
            }
        }, 0L);
    }

    @Override
    void loadTariff()
    {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AppTaxiCounter.super.loadTariff();
                } catch (Throwable e) {
                    // Failures are handed to the default handler instead of being lost inside the
                    // executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });

    }

}
