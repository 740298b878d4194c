/*
 * Prepares the tabbed main screen around MainActivity2. init_ loads the tab titles, a toast text,
 * the power manager and the shared app collaborators before the base onCreate runs. Setting the
 * layout then binds the pager and tab strip and calls startWork. requestAcceptedOrders and
 * loadOrders move their base calls to the background executor, and onOrdersStored brings stored
 * orders back to the UI thread, so loading runs off the UI thread and the views change only on it.
 * intent returns a builder that starts this screen.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.calbeza.eurotaxi.connector.AppConnectionWatchdog;
import com.calbeza.eurotaxi.connector.AppCoordinatesSender;
import com.calbeza.eurotaxi.connector.AppServerConnection;
import com.calbeza.eurotaxi.connector.AppUdpConnector;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.orderpopups.SingletonOrderPopupManager;
import com.calbeza.taxi838.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of the tabbed main screen (the launcher): injects the shared collaborators and
 * the tab titles, binds the pager and its tabs, then starts the work. Server calls run in the
 * background and their results come back on the UI thread.
 */
public final class MainActivity_ extends MainActivity2 implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Makes this screen's notifier current only while init_ and the base onCreate run, then
        // restores the previous one, so the listener registered in init_ belongs to this activity.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Fields are set before super.onCreate, which already uses them; the views come only with
        // setContentView below.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.main_tabs_layout);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = getResources();
        // The tab titles are read once here, in the locale active when the screen is created.
        orderListTitle = resources_.getString(R.string.tab_free_orders);
        tripTitle = resources_.getString(R.string.tab_trip);
        queueTitle = resources_.getString(R.string.tab_queue);
        mainTitle = resources_.getString(R.string.tab_office);
        tweetsTitle = resources_.getString(R.string.tab_tweets);
        toastMessage = resources_.getString(R.string.action_temporary_unavailable);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        serverConnection = AppServerConnection.getInstance(this);
        appConfig = AppEnvironment.getInstance(this);
        preferences = AppPreferences.getInstance(this);
        orderManager = AppOrderManager.getInstance(this);
        popupManager = SingletonOrderPopupManager.getInstance(this);
        connectionWatchdog = AppConnectionWatchdog.getInstance(this);
        coordinatesSender = AppCoordinatesSender.getInstance(this);
        udpConnector = AppUdpConnector.getInstance(this);
        // Both fields get the result of the same getInstance call with the same context.
        connector = AppUdpConnector.getInstance(this);
        // Created new for each instance of the screen, unlike the collaborators taken from
        // getInstance.
        appPreferences = new AppPreferences2(this);
        errorHandler = MainRestErrorHandler.getInstance(this);
        notificationHelper = ContextNotificationHelper.getInstance(this);
        permissionChecker = PermissionCheckerFactory.getInstance(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Passing the activity as HasViews routes lookups through the findViewById override below.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        viewPager = (ViewPager) hasViews.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) hasViews.findViewById(R.id.tabLayout);
        // startWork runs only once viewPager and tabLayout are bound, since both are set just
        // above.
        startWork();
    }

    /**
     * The answer is handled on the same background thread: the service's selectCurrentOrder must
     * not run on the UI thread, and hideProgress posts itself there.
     */
    @Override
    void requestAcceptedOrders() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainActivity_.super.requestAcceptedOrders();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void loadOrders() {
        // Loading runs on the background executor with no delay. Any throwable goes to the default
        // uncaught exception handler, so a failed load is reported rather than dropped.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainActivity_.super.loadOrders();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void onOrdersStored(final BasicOrderMessage[] orders) {
        // The stored orders are handed to the base code on the UI thread, where the tabs can be
        // updated, whatever thread stored them.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainActivity_.super.onOrdersStored(orders);
            }
        }, 0L);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Only an activity context can receive a result; any other context starts the screen
            // plainly and the request code is dropped.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
