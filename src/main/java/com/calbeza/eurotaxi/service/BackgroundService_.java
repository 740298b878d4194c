/*
 * Fills every collaborator and text field that TaxiService reads, then runs the base start-up, so
 * the service can work from the app's own singletons and string resources. Order display and
 * removal are handed to UiThreadExecutor, so listener callbacks that arrive off the main thread
 * have their popups, notifications and list changes run on the main thread. selectCurrentOrder
 * goes the other way and checks that its caller is already on a BackgroundExecutor thread.
 * createFactory gives ServiceRecreator an intent builder for this class, so the repeating alarm
 * can restart it.
 */
package com.calbeza.eurotaxi.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;

import com.calbeza.eurotaxi.AppEnvironment;
import com.calbeza.eurotaxi.AppOrderManager;
import com.calbeza.eurotaxi.AppPreferences;
import com.calbeza.eurotaxi.AppPreferences2;
import com.calbeza.eurotaxi.ContextNotificationHelper;
import com.calbeza.eurotaxi.connector.AppConnectionWatchdog;
import com.calbeza.eurotaxi.connector.AppCoordinatesSender;
import com.calbeza.eurotaxi.connector.AppServerConnection;
import com.calbeza.eurotaxi.connector.AppUdpConnector;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.counter.AndroidTripTracker;
import com.calbeza.eurotaxi.counter.AppTaxiCounter;
import com.calbeza.eurotaxi.orderpopups.SingletonOrderPopupManager;
import com.calbeza.taxi838.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class BackgroundService_ extends TaxiService {

    /**
     * Each call returns a new builder bound to the given context. No state is shared between
     * calls.
     */
    public static BackgroundService_.BackgroundServiceFactory createFactory(Context context) {
        return new BackgroundService_.BackgroundServiceFactory(context);
    }

    /**
     * All these fields must be set before TaxiService.onCreate runs. That method at once uses
     * alarmManager, connectionWatchdog, coordinatesSender, connector, loginStorage, serverConnection,
     * appName, preferences and powerManager.
     */
    private void initServices() {
        // Strings and the colour are read once at creation. Later configuration changes do not
        // refresh them.
        Resources resources = getResources();
        loginStorage = new AppPreferences2(this);
        newOrderText = resources.getString(R.string.new_order);
        cancellationText = resources.getString(R.string.order_cancellation);
        deletedOrderText = resources.getString(R.string.some_order_was_deleted);
        cancelledText = resources.getString(R.string.was_cancelled);
        orderText = resources.getString(R.string.order);
        preorderText = resources.getString(R.string.preorder);
        appName = resources.getString(R.string.app_name);
        currentOrderCancelledText = resources.getString(R.string.current_order_was_cancelled);
        unknownAddressesText = resources.getString(R.string.unknown_addresses);
        currentOrderUpdatedText = resources.getString(R.string.current_order_was_updated);
        someOrderUpdatedText = resources.getString(R.string.some_order_was_updated);
        layoutBackgroundColor = ContextCompat.getColor(this, R.color.layout_background_color);
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        connector = AppUdpConnector.getInstance(this);
        connectionWatchdog = AppConnectionWatchdog.getInstance(this);
        orderCounter = AppTaxiCounter.getInstance(this);
        orderPopups = SingletonOrderPopupManager.getInstance(this);
        notifier = ContextNotificationHelper.getInstance(this);
        counterRecorder = AndroidTripTracker.getInstance(this);
        coordinatesSender = AppCoordinatesSender.getInstance(this);
        orderManager = AppOrderManager.getInstance(this);
        serverConnection = AppServerConnection.getInstance(this);
        userSession = AppEnvironment.getInstance(this);
        preferences = AppPreferences.getInstance(this);
    }

    @Override
    public void onCreate() {
        // The order matters. super.onCreate dereferences connectionWatchdog, coordinatesSender,
        // connector and others at once, so calling it first would fail with a
        // NullPointerException.
        initServices();
        super.onCreate();
    }

    @Override
    void showNewOrder(final NewOrderMessage message) {
        // An empty task id with a zero delay queues the work on the main looper. This method
        // therefore returns before the order is added or shown.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The qualified super call runs TaxiService's body rather than this override, so
                // the runnable does not post itself again.
                BackgroundService_.super.showNewOrder(message);
            }
        }, 0L);
    }

    @Override
    public void removeOrder(final long orderId) {
        // bookOrder in TaxiService calls removeOrder virtually, so booking removals also pass
        // through UiThreadExecutor here.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BackgroundService_.super.removeOrder(orderId);
            }
        }, 0L);
    }

    @Override
    public void selectCurrentOrder(final BasicOrderMessage[] messages) {
        // Fails unless the caller runs on a BackgroundExecutor thread. Only after that check is
        // the selection done, on the calling thread.
        BackgroundExecutor.checkBgThread();
        super.selectCurrentOrder(messages);
    }

    /**
     * Targets BackgroundService_.class. ServiceRecreator gets the Intent for startService from
     * get().
     */
    public static class BackgroundServiceFactory extends ServiceIntentBuilder<BackgroundServiceFactory> {

        /**
         * The target class is fixed here, so every intent built by this factory starts
         * BackgroundService_.
         */
        public BackgroundServiceFactory(Context context) {
            super(context, BackgroundService_.class);
        }
    }
}
