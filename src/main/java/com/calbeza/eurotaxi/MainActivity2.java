/*
 * Main screen after login. startWork registers the activity with the UDP connector, REST error
 * handler, server connection and watchdog, builds the tab pager and, when logged on, binds the
 * background TaxiService. Work that needs the service is queued by runWhenResumed and replayed in
 * onServiceConnected. The saved tab, status and current order are kept in pending fields and
 * pushed into the service when it connects. Order cancellations and status events move the pager.
 * Timeouts, a sacked driver, an empty IMEI and missing permissions are all handed to
 * LogoutHandler. onDestroy undoes each registration and the binding.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.calbeza.eurotaxi.adapters.OrderPagerAdapter;
import com.calbeza.eurotaxi.connector.ConnectionWatchdog;
import com.calbeza.eurotaxi.connector.CoordinatesSender;
import com.calbeza.eurotaxi.connector.ServerConnection;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.events.StatusEvent;
import com.calbeza.eurotaxi.orders.OrderListFragment;
import com.calbeza.eurotaxi.orders.OrderListFragmentBinder;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.model.OrderStatus;
import com.calbeza.eurotaxi.model.TabName;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.BackgroundService_;
import com.calbeza.eurotaxi.service.TaxiService;
import com.calbeza.eurotaxi.utils.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MainActivity2 extends Activity implements ConnectionWatchdog.ConnectionTimeoutListener, ServerConnection.ConnectionStateListener, UdpConnector.MessageListener, RestErrorHandler.ErrorListener {
    static final String TAG = MainActivity2.class.getCanonicalName();

    protected ViewPager viewPager;
    protected TabLayout tabLayout;

    /**
     * Set by onUserLeaveHint and cleared in onResume.
     */
    boolean userLeft = false;
    /**
     * Null until the first deferred runnable. It is drained in insertion order and set back to
     * null in onServiceConnected.
     */
    ArrayDeque<Runnable> scheduledMethods;

    public OrderQueueFragment orderQueueFragment;
    public OrderListFragment orderListFragment;
    public OrderFragment orderFragment;
    public MainFragment mainFragment;
    public TweetListFragment tweetListFragment;

    int pendingTab;
    /**
     * Filled from the saved bundle and applied to the service in onServiceConnected, but only when
     * an order was saved.
     */
    OrderStatus pendingStatus;
    Order pendingOrder;

    public ServerConnection serverConnection;
    TaxiService taxiService;
    // True from bindService until unbindService, also while the service is not connected yet.
    boolean bound;

    private FragmentPagerAdapter pagerAdapter;
    AppConfig appConfig;
    Preferences preferences;
    OrderManager orderManager;
    OrderPopupManager popupManager;
    ConnectionWatchdog connectionWatchdog;
    CoordinatesSender coordinatesSender;
    UdpConnector udpConnector;
    UdpConnector connector;
    AppPreferences2 appPreferences;
    PowerManager powerManager;
    RestErrorHandler errorHandler;
    NotificationHelper notificationHelper;
    PermissionChecker permissionChecker;

    String orderListTitle;
    String tripTitle;
    String queueTitle;
    String mainTitle;
    String tweetsTitle;
    String toastMessage;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug(TAG + ".lifecycle", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Everything super just saved is discarded, so only the three keys below reach onCreate
        // and onRestoreInstanceState.
        outState.clear();
        outState.putInt("currentTabIndex", this.tabLayout.getSelectedTabPosition());
        if (this.taxiService != null) {
            outState.putSerializable("lastStatus", this.taxiService.orderStatus);
            outState.putParcelable("currentOrder", this.taxiService.getCurrentOrder());
        } else {
            // Null values keep the keys present, so restoring reads null instead of failing.
            outState.putSerializable("lastStatus", null);
            outState.putParcelable("currentOrder", null);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            viewPager.setCurrentItem(savedInstanceState.getInt("currentTabIndex"), true);
            pendingStatus = (OrderStatus) savedInstanceState.getSerializable("lastStatus");
            pendingOrder = savedInstanceState.getParcelable("currentOrder");
        }
        // The service's keep-alive handler is detached until onServiceConnected sets it back to
        // this activity.
        if (taxiService != null)
            taxiService.keepAliveHandler = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG + ".lifecycle", "onCreate");
        super.onCreate(savedInstanceState);
        // Needed for onEvent; it is undone at the start of onDestroy.
        EventBus.getDefault().register(this);
        if (savedInstanceState != null) {
            // Views may not exist yet at this point, so the tab is set only when the pager is
            // already available; onRestoreInstanceState sets it again.
            if (viewPager != null)
                viewPager.setCurrentItem(savedInstanceState.getInt("currentTabIndex"), true);
            pendingStatus = (OrderStatus) savedInstanceState.getSerializable("lastStatus");
            pendingOrder = savedInstanceState.getParcelable("currentOrder");
        }
        if (taxiService != null)
            taxiService.keepAliveHandler = null;
    }

    /**
     * Runs the task at once whenever a service reference is held, including one taken from
     * TaxiService.getInstance in startWork. Otherwise it queues the task in FIFO order until the
     * service connects.
     */
    public void runWhenResumed(Runnable runnable) {
        if (taxiService != null)
            runnable.run();
        else {
            if (scheduledMethods == null)
                scheduledMethods = new ArrayDeque<>();
            scheduledMethods.add(runnable);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug(TAG + ".lifecycle", "onNewIntent");
        super.onNewIntent(intent);
        String action = intent.getAction();
        if ("GO_TO_TIME_CHOOSING".equals(action))
        {
            // The order is looked up now, with 0 when the extra is absent, and opened later once
            // the service is available.
            long orderId = intent.getLongExtra("orderId", 0);
            final Order order = this.orderManager.findOrderById(orderId);
            runWhenResumed(new Runnable() {
                @Override
                public void run() {
                    openOrder(order);
                }
            });
        }
        // Independent of the previous check; a connection-timeout intent triggers logout with no
        // message.
        if ("CONNECTION_TIMED_OUT".equals(action))
            this.performLogout("CONNECTION_TIMED_OUT", null);
    }

    /**
     * True between onResume and onPause.
     */
    boolean active = false;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // We shouldn't ever disconnect as this is a local service
            Logger.warning(TAG + ".lifecycle", "onServiceDisconnected: Shouldn't ever disconnect from local service");
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Logger.debug(TAG + ".lifecycle", "onServiceConnected");
            // taxiService is set before the queued tasks run, so a task that calls runWhenResumed
            // runs immediately instead of adding to the deque being iterated.
            MainActivity2.this.taxiService = ((TaxiService.LocalBinder) service).getService();
            taxiService.keepAliveHandler = MainActivity2.this;
            // A restored order replaces what the service held; without one (a fresh start) the
            // service keeps its current order and status.
            if (pendingOrder != null) {
                // The status is set before the order so that setCurrentOrder sees the restored
                // status.
                taxiService.orderStatus = pendingStatus;
                taxiService.setCurrentOrder(pendingOrder);
            }
            taxiService.started = true;
            if (scheduledMethods != null) {
                Logger.debug(TAG, "Running scheduledMethods");
                for (Runnable runnable : scheduledMethods)
                    runnable.run();
                scheduledMethods = null;
            }
        }
    };

    /**
     * Listeners are registered before the tabs are built. If the service already runs, its
     * instance is used and orders are loaded before binding. bound records whether bindService
     * succeeded.
     */
    public void startWork() {
        Logger.debug(TAG, "startWork");
        udpConnector.addListener(this);
        errorHandler.addListener(this);
        serverConnection.addListener(this);
        connectionWatchdog.addListener(this);

        setupTabs();

        boolean isLoggedOn = appPreferences.isLoggedOn().get();
        Logger.debug(TAG, "startWork, isLoggedOn=" + isLoggedOn);
        if (isLoggedOn) {
            if (TaxiService.getInstance() != null) {
                this.taxiService = TaxiService.getInstance();
                refreshAfterLogin();
            }
            bound = bindService(BackgroundService_.createFactory(getApplication()).get(), serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Page order is 0 order list, 1 trip, 2 queue, 3 main, and 4 tweets when present. goToTab(2)
     * in onOrderUpdate relies on this order.
     */
    private void setupTabs() {
        List fragments = new ArrayList<>();

        Bundle orderListArgs = new Bundle();
        orderListArgs.putString("fragment_title", orderListTitle);
        this.orderListFragment = new OrderListFragmentBinder();
        this.orderListFragment.setArguments(orderListArgs);

        orderListFragment.setRetainInstance(true);
        fragments.add(orderListFragment);

        Bundle tripArgs = new Bundle();
        tripArgs.putString("fragment_title", tripTitle);
        orderFragment = new TripFragment_();
        orderFragment.setRetainInstance(true);
        orderFragment.setArguments(tripArgs);
        orderFragment.setActive(true);
        fragments.add(this.orderFragment);

        Bundle queueArgs = new Bundle();
        queueArgs.putString("fragment_title", queueTitle);
        this.orderQueueFragment = new OrderQueueUiFragment();
        this.orderQueueFragment.setArguments(queueArgs);
        this.orderQueueFragment.setRetainInstance(true);
        fragments.add(this.orderQueueFragment);

        Bundle mainArgs = new Bundle();
        mainArgs.putString("fragment_title", mainTitle);
        this.mainFragment = new ThreadSafeMainFragment();
        this.mainFragment.setArguments(mainArgs);
        this.mainFragment.setRetainInstance(true);
        fragments.add(this.mainFragment);

        // The tweets page exists only when AppConfig.NO_VALUE is non-null, so the pager has four
        // or five pages.
        if (AppConfig.NO_VALUE != null) {
            Bundle tweetsArgs = new Bundle();
            tweetsArgs.putString("fragment_title", tweetsTitle);
            this.tweetListFragment = new TweetListFragmentImpl();
            this.tweetListFragment.setArguments(tweetsArgs);
            fragments.add(this.tweetListFragment);
        }

        this.pagerAdapter = new OrderPagerAdapter(getFragmentManager(), this, fragments);

        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        // Every page fragment must implement Refreshable, because the selected page is cast and
        // refreshed. The listener then moves the pager itself.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                ((Refreshable) fragments.get(tabLayout.getSelectedTabPosition())).refresh();
                viewPager.setCurrentItem(tabLayout.getSelectedTabPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Fetches accepted orders only when a service is bound and has no current order. Otherwise,
     * whether there is no service or an order is already set, it only hides the progress
     * indicator.
     */
    void updateCurrentOrder() {
        Logger.debug(TAG, "Updating current order");
        if (taxiService != null && taxiService.getCurrentOrder() == null)
            requestAcceptedOrders();
        else
            orderListFragment.hideProgress();
    }

    void requestAcceptedOrders() {
        onAcceptedOrders(serverConnection.serverApi.getAcceptedOrders());
    }

    /**
     * Ignored when no service is held. A null or empty array only hides the progress indicator;
     * otherwise the service picks its current order from the array.
     */
    void onAcceptedOrders(BasicOrderMessage[] acceptedOrders) {
        if (taxiService != null) {
            if (acceptedOrders != null) {
                Log.i(TAG, "Downloaded accepted orders. acceptedOrders.length() = " + acceptedOrders.length);
                Logger.debug(TAG, "Downloaded accepted orders. acceptedOrders.length() = " + acceptedOrders.length);
            }
            orderListFragment.hideProgress();

            if (acceptedOrders == null || acceptedOrders.length <= 0)
                return;

            taxiService.selectCurrentOrder(acceptedOrders);
        }
    }

    @Override
    protected void onResume() {
        Logger.debug(TAG + ".lifecycle", "onResume");
        super.onResume();
        // appInFront is set true unconditionally here, but onPause clears it only while a service
        // is bound.
        popupManager.appInFront = true;
        active = true;
        userLeft = false;

        boolean isLoggedOn = appPreferences.isLoggedOn().get();
        Logger.debug(TAG, "onResume, isLoggedOn=" + isLoggedOn);
        // Starts the login screen but continues, so the checks below still run.
        if (!isLoggedOn)
            LoginActivity_.intent(this).start();

        if (TaxiService.getInstance() != null)
            popupManager.dismissAll();

        // Logging out with missing permissions applies only while logged on; the login screen
        // handles the case when logged off.
        if (permissionChecker.getMissingPermissions().length != 0 && isLoggedOn) {
            this.performLogout("NO_PERMISSIONS", null);
        }

    }

    @Override
    protected void onPause() {
        Logger.debug(TAG + ".lifecycle", "onPause");
        super.onPause();
        active = false;
        if (taxiService != null)
            popupManager.appInFront = false;
    }

    @Override
    public void onBackPressed() {
        // noop
    }

    public void openOrder(Order order) {
        orderListFragment.openOrder(order);
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG + ".lifecycle", "onDestroy");
        // Unregistered first so that no event reaches the activity while it tears down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        this.udpConnector.removeListener(this);
        this.serverConnection.removeListener(this);
        this.errorHandler.removeListener(this);
        this.connectionWatchdog.removeListener(this);
        if (taxiService != null)
            taxiService.keepAliveHandler = null;
        // logOff has already unbound and cleared bound, so this skips a second unbind.
        if (bound)
            unbindService(serviceConnection);
        taxiService = null;
    }

    public void stopServiceListening() {
        // Requires a held service; taxiService is null before connection and after logOff or
        // onDestroy.
        this.taxiService.stopListening();
    }

    @Override
    public void onNewOrder(NewOrderMessage orderMessage) {
    }

    @Override
    public void onOrderRemoval(RemoveOrderMessage removeOrderMessage) {
    }

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage keepAliveMessage) {
    }

    @Override
    public void onOrderUpdate(UpdateOrderMessage updateOrderMessage) {
        // Example: the service's current order has id 42. A cancellation for id 42 clears it and
        // shows tab 2. A cancellation for id 7 keeps the order but still shows tab 2.
        if (updateOrderMessage.status.equals("cancelled")) {
            // The current order is cleared only when a service is bound and its id matches. The
            // switch to tab 2 happens for any cancelled order.
            if (taxiService != null && taxiService.getCurrentOrder() != null && taxiService.getCurrentOrder().orderId == updateOrderMessage.orderId) {
                taxiService.setCurrentOrder(null);
            }
            goToTab(2);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        userLeft = true;
        super.onUserLeaveHint();
    }

    /**
     * Clearing bound makes onDestroy skip its own unbindService; unbinding the same connection
     * twice throws IllegalArgumentException.
     */
    void logOff() {
        // The service logs out while the reference is still held. Setting isLoggedOn to false
        // stops onResume and startWork from rebinding, and the service is stopped only after
        // unbinding.
        taxiService.logout();
        taxiService = null;
        appPreferences.isLoggedOn().put(Boolean.valueOf(false));
        unbindService(serviceConnection);
        bound = false;
        stopService(new Intent(this, BackgroundService_.class));
        LoginActivity_.intent(this).start();
        goToTab(TabName.AIR.ordinal());
    }

    /**
     * The action code selects the logout handling in LogoutHandler. message is null for timeouts
     * and missing permissions.
     */
    void performLogout(String action, String message) {
        new LogoutHandler(this)
                .handleError(action, this.serverConnection, this.connectionWatchdog, message);
    }

    @Override
    public void onBookingSuccess(JSONObject jsonObject) {
        // Asks the pager to refresh its pages after a booking.
        pagerAdapter.notifyDataSetChanged();
    }


    @Override
    public void onUpdateRequired(AuthenticationInfo authenticationInfo) {
        // noop
    }

    @Override
    public void onUnactiveDriver(String message) {
        performLogout("SACK_DRIVER", message);
    }

    /**
     * Orders are stored at once, but choosing the current order waits for the service.
     */
    void onOrdersStored(BasicOrderMessage[] orders) {
        storeOrders(orders);
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                updateCurrentOrder();
            }
        });
    }

    /**
     * hideProgress is in finally, so the spinner is hidden even if converting or adding an order
     * throws; the exception still propagates. A null array only hides the spinner.
     */
    void storeOrders(BasicOrderMessage[] orders) {
        if (orders == null)
            orderListFragment.hideProgress();
        else
            try {
                for (BasicOrderMessage order : orders)
                    this.orderManager.addOrder(Order.fromMessage(order, this));
            } finally {
                orderListFragment.hideProgress();
            }
    }

    void loadOrders() {
        // Blocking call on the calling thread.
        BasicOrderMessage[] orders = serverConnection.serverApi.getFreeOrders();
        onOrdersStored(orders);
    }

    private void refreshAfterLogin() {
        orderListFragment.showProgress();
        loadOrders();
    }

    /**
     * Binding happens only on connect, but the order list is reloaded on every change. The call
     * sign is read only for the log line and defaults to "UNKNOWN".
     */
    @Override
    public void onConnectionStateChanged(boolean isConnected) {
        String callSign = appPreferences.getCallSign().getOr("UNKNOWN");

        Logger.debug(TAG, "onLogin. callSign = " + callSign + ", needToStartService = " + isConnected);
        if (isConnected) {
            bound = bindService(BackgroundService_.createFactory(this.getApplication()).get(), serviceConnection, BIND_AUTO_CREATE);
        }
        refreshAfterLogin();
    }

    @Override
    public void onEmptyImei(String message) {
        performLogout("CLEAR_IMEI", message);
    }

    @Override
    public void onTemporaryUnavailable(String message) {
        // Shows the configured toastMessage; the server's message is ignored.
        CharSequence text = toastMessage;
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(getApplicationContext(), text, duration);
        toast.show();
    }

    @Override
    public void onActionUnavailable(String errorMessage) {
    }

    @Override
    public void onConnectionTimedOut() {
        performLogout("CONNECTION_TIMED_OUT", null);
    }

    /**
     * Any exception from the pager is logged rather than thrown, so callers need not check the
     * window state.
     */
    public void goToTab(int index) {
        try {
            viewPager.setCurrentItem(index, true);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to go to the" + index + "tab, window is probably not active", e);
        }
    }

    /**
     * Delivered on the main thread because the pager may only be changed there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StatusEvent statusEvent) {
        this.goToTab(statusEvent.getTabIndex());
    }
}
