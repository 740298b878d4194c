/*
 * Drives the driver's screen for one taxi order through its whole life: the offer, booking with an
 * arrival time, arriving on place, starting the trip, counter metering, and finishing or
 * cancelling. Each status-dependent view is listed in statusViewMap with the order statuses in
 * which it is shown. refresh resolves the current status, toggles those views, then sets up
 * timers, lists and buttons for that status. User actions disable the controls and call the server
 * API synchronously. The response goes to a matching handler, which updates order.status, the
 * service's current order and the counter before calling refresh again. Actions that arrive while
 * paused are queued for the next onResume.
 */
package com.calbeza.eurotaxi;

import static com.calbeza.eurotaxi.model.OrderStatus.*;

import android.Manifest;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeza.eurotaxi.connector.BookingResult;
import com.calbeza.eurotaxi.connector.ServerConnection;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.connector.messages.CancelOrderMessage;
import com.calbeza.eurotaxi.connector.messages.CreateOrderResponse;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.SosMessage;
import com.calbeza.eurotaxi.connector.messages.TripFinishingMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.counter.CounterState;
import com.calbeza.eurotaxi.counter.GeographicalPoint3D;
import com.calbeza.eurotaxi.counter.LocationTracker;
import com.calbeza.eurotaxi.counter.TaxiCounter;
import com.calbeza.eurotaxi.events.StatusEvent;
import com.calbeza.eurotaxi.events.orderevents.OrderUpdateEvent;
import com.calbeza.eurotaxi.model.CancelReason;
import com.calbeza.eurotaxi.model.GeoCodeResults;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.model.OrderStatus;
import com.calbeza.eurotaxi.model.TabName;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.TaxiService;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.eurotaxi.utils.TaxiButton;
import com.calbeza.taxi838.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Listens for connector messages and is refreshed through Refreshable; of the connector callbacks,
 * only order update and order removal act on the shown order.
 */
public class OrderFragment extends Fragment implements
        UdpConnector.MessageListener, Refreshable {

    static final String TAG = OrderFragment.class.getCanonicalName();
    TaxiButton btnCancelOther;
    TaxiButton btnCancelPolice;
    TaxiButton btnCancelClientRefused;
    TextView tvCounterInfo;
    TaxiButton btnBackToOrder;
    TextView tvPrice;
    TaxiButton btnMain;
    TaxiButton btnLessThan5Minutes;
    TaxiButton btnLessThan10Minutes;
    TaxiButton btnMyTime;
    TaxiButton btnOnPlace;
    TaxiButton btnStartTrip;
    ProgressBar progressBar;
    TextView tvArrivedTime;
    TextView tvTimer;
    TextView tvPreorderTime;
    RelativeLayout layoutCommission;
    TextView tvTotalCost;
    TextView tvCommission;
    ListView listTimeOptions;
    Button btnChangeTariff;
    Button btnCounterOn;
    TextView tvCounterTotal;
    RelativeLayout layoutCounter;
    View divider1;
    TextView tvCounterDistance;
    TextView tvCounterRouteLength;
    TextView tvCounterPrice;
    TextView tvTimeDescription;
    TextView tvCounterDuration;
    TextView tvCounterWaiting;
    View divider2;
    Button btnCancelInCounter;
    Button btnFinishInCounter;
    Button btnHideOrder;
    String orderLabel;
    String orderText;
    String someOrderUpdatedText;
    String unknownAddressesText;
    String counterLabel;
    String connectionErrorText;
    String bookingFailedMessage;
    String inTheCityText;
    String bookedMessage;
    String preorderLabel;
    String backLabel;
    String thisOrderUpdatedText;
    String orderIdHeader;
    String phoneHeader;
    String costUnknownText;
    String distanceUnit;
    String currencyUnit;
    String retryText;
    String counterUnitText;
    String noNavigatorText;
    String geocodeFailedText;
    String removedMessage;
    String cancelledMessage;
    String defaultTitle;
    String defaultNumber;
    String timeSuffix;
    String anotherOrderText;
    String thisOrderDeletedText, wasCancelledText, okText, cancelText;

    TaxiRelativeLayout layoutCounterOn;
    TaxiRelativeLayout layoutOrderDescription;
    TaxiRelativeLayout layoutTimeChoosing;
    TaxiRelativeLayout layoutCancel;
    TaxiRelativeLayout layoutLanded;
    TaxiRelativeLayout layoutConfirmed;
    TaxiRelativeLayout layoutAcceptedPreorder;
    TaxiRelativeLayout layoutAccepted;
    TaxiRelativeLayout layoutArrived;
    TextView tvOrderId;
    ListView listRoute;
    TextView tvPhone;
    TaxiButton btnCancelBreakdown;

    /**
     * The connector whose listener list this fragment joins in onCreate or onAttach and leaves in
     * onDetach.
     */
    UdpConnector connection;
    UdpConnector connector;

    LocationTracker locationTracker;
    OrderManager orderCache;
    TaxiCounter counterTracker;
    StepValueGenerator arrivalTimeOptions;
    AppPreferences2 appSettings;
    Preferences settingsStore;
    NotificationHelper messageNotifier;
    PermissionChecker permissionHelper;
    NotificationManager notificationManager;
    AppConfig cityConfig;
    ServerConnection connectionService;

    /**
     * The order on screen; null means no order, and refresh then picks the counter-off or no-order
     * layout from the show-counter setting.
     */
    Order order;
    OrderStatus counterStatus;
    /**
     * Maps each status-dependent view to the statuses in which refresh makes it visible and
     * enabled; initStatusMap rebuilds it on every updateView.
     */
    HashMap<View, List<OrderStatus>> statusViewMap;
    /**
     * True from a booking request until its result is handled; while it is set, onOrderRemoval
     * does not leave the screen for this order.
     */
    public boolean bookingInProgress = false;

    /**
     * True between onResume and onPause; runWhenResumed runs an action at once only while it is
     * set.
     */
    boolean resumed = false;
    /**
     * Written by updateArrivalTimer on each tick and read by computeWaitingTime when the trip
     * starts, so waiting past the booking window can be charged by the counter.
     */
    int bookingWindowSeconds = 0;
    int waitSeconds = 0;
    int elapsedSeconds = 0;
    /**
     * Actions deferred while not resumed; onResume runs each in insertion order and then starts a
     * fresh deque.
     */
    ArrayDeque<Runnable> pendingActions;
    private MediaPlayer acceptSound;
    OrderPopupManager popupBuilder;
    /**
     * Each of the three timers runs at a fixed one-second rate: the arrival timer shows waiting on
     * place, the countdown timer shows time to the promised arrival, and the counter timer redraws
     * the meter. cancelTimers stops all three.
     */
    private Timer arrivalTimer;
    private Timer countdownTimer;
    private Timer counterTimer;
    /**
     * Moment the on-place timer was first started; later restarts keep it, and cancel, finish or
     * detach clear it.
     */
    Date arrivalTime;
    /**
     * Holds the most recent value returned by TaxiService.bookOrder, for either an immediate order
     * or a preorder.
     */
    public BookingResult lastBookingResult;
    /**
     * An OrderUpdateEvent replaces the order and redraws only while this is true; it is set from
     * outside through setActive.
     */
    private boolean active = false;

    void setOrder(Order order) {
        this.order = order;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Takes the service's current order if the service is running and retains the instance so its
     * fields survive activity recreation. It then prepares the accept sound and registers for
     * connector messages and EventBus events; onDetach undoes both registrations.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG + ".lifecycle", "onCreate");
        if (TaxiService.getInstance() != null) {
            order = TaxiService.getInstance().getCurrentOrder();
        }
        setRetainInstance(true);
        acceptSound = MediaPlayer.create(getActivity(), R.raw.order_accept_sound);
        connection.addListener(this);
        EventBus.getDefault().register(this);
    }

    /**
     * Creates the popup manager once and dismisses its popups when the service exists. It then
     * drains the actions queued while paused and redraws everything with updateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (popupBuilder == null) {
            popupBuilder = new OrderPopupManager();
        }
        if (TaxiService.getInstance() != null) {
            popupBuilder.dismissAll();
        }
        // The deque is replaced rather than cleared after the loop, so each queued action runs
        // exactly once.
        if (pendingActions != null)
            for (Runnable action : pendingActions) {
                action.run();
            }
        pendingActions = new ArrayDeque<>();
        resumed = true;
        updateView();
        Logger.info(TAG + ".lifecycle", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        Logger.info(TAG + ".lifecycle", "onPause");
    }

    /**
     * Releases the accept sound player that onCreate created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (acceptSound != null)
            acceptSound.release();
    }

    /**
     * Runs r now when resumed, otherwise queues it for the next onResume.
     */
    public void runWhenResumed(Runnable r) {
        if (resumed)
            r.run();
        else
            pendingActions.add(r);
    }

    /**
     * Builds the table refresh uses: a view appears for exactly the statuses listed with it and is
     * hidden for every other status. Views not in the table, such as tvPreorderTime and the
     * counter buttons, keep whatever visibility they were last given.
     */
    void initStatusMap() {
        statusViewMap = new HashMap<View, List<OrderStatus>>();
        // The map is rebuilt on every updateView because of the orientation: only in portrait does
        // the order description layout stay visible while a cancel is being chosen.
        if (EurotaxiApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            statusViewMap.put(layoutOrderDescription, Arrays.asList(NO_ORDER, ACCEPTED, ACCEPTED_FOR_PREORDERS, CONFIRMED, ARRIVED,
                    LANDED, INTENDED_TO_CANCEL));
        else
            statusViewMap.put(layoutOrderDescription, Arrays.asList(NO_ORDER, ACCEPTED, ACCEPTED_FOR_PREORDERS, CONFIRMED, ARRIVED,
                    LANDED));


        statusViewMap.put(layoutLanded, Arrays.asList(LANDED));
        statusViewMap.put(layoutCancel, Arrays.asList(INTENDED_TO_CANCEL));
        statusViewMap.put(layoutAccepted, Arrays.asList(ACCEPTED));
        statusViewMap.put(layoutAcceptedPreorder, Arrays.asList(ACCEPTED_FOR_PREORDERS));
        statusViewMap.put(layoutArrived, Arrays.asList(ARRIVED));
        // The arrived time and the timer label share ARRIVED; the timer is also listed under
        // CONFIRMED so the countdown to arrival shows.
        statusViewMap.put(tvArrivedTime, Arrays.asList(ARRIVED));
        statusViewMap.put(tvTimer, Arrays.asList(ARRIVED, CONFIRMED));
        statusViewMap.put(layoutConfirmed, Arrays.asList(CONFIRMED));
        statusViewMap.put(layoutTimeChoosing, Arrays.asList(CUSTOM_TIME_CHOOSING));
        // Both counter layouts stay visible in all three counter statuses; refresh then chooses
        // which counter buttons to show for each of them.
        statusViewMap.put(layoutCounterOn, Arrays.asList(COUNTER_ON, COUNTER_OFF, COUNTER_ORDER_FINISHED));
        statusViewMap.put(layoutCounter, Arrays.asList(COUNTER_ON, COUNTER_OFF, COUNTER_ORDER_FINISHED));


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Rebuilds the status table and reads the persisted counter state. It then either fills the
     * order details or clears the screen for no order. Finally it applies the pre-order option
     * chosen in MainActivity, which may start a booking straight away.
     */
    void updateView() {
        initStatusMap();
        // The stored value is a CounterState ordinal; values()[index] throws if it lies outside 0
        // to values().length - 1.
        int counterStateIndex = appSettings.getCounterState().get();
        CounterState counterState = CounterState.values()[counterStateIndex];
        if (order != null) {
            refreshOrderDetails();
            // For a finished counter order whose meter is persisted as ON, the tracker is switched
            // with setPartiallyOn, the same call finishTrip and finishCounterOrder make.
            if (OrderStatus.COUNTER_ORDER_FINISHED.equals(order.status) && CounterState.ON.equals(counterState))
                counterTracker.setPartiallyOn();
        } else {
            tvOrderId.setText(defaultTitle);
            tvPhone.setText("");
            // With no order, a counter that is not OFF is switched off and its views are zeroed.
            if (!CounterState.OFF.equals(counterState))
                clearCounter();
            if (settingsStore.isShowCounterEnabled())
                counterStatus = OrderStatus.COUNTER_OFF;
            else
                counterStatus = NO_ORDER;
            refresh();
            RouteAdapter rAdapter = new RouteAdapter(getActivity(), null, null);
            listRoute.setAdapter(rAdapter);

        }
        refresh();
        // The option is set on MainActivity before this fragment shows. Its four values map to
        // booking with the minimum time, booking with the maximum time, opening the custom time
        // list, or booking a preorder; null does nothing.
        if (getActivity() instanceof MainActivity) {
            PreOrderOption option = ((MainActivity) getActivity()).preOrderOption;
            if (PreOrderOption.LESS_THEN_5_MINUTES.equals(option))
                selectLessThan5Min();
            else if (PreOrderOption.LESS_THEN_10_MINUTES.equals(option))
                selectTimeLessThan10();
            else if (PreOrderOption.CUSTOM_TIME.equals(option))
                setCustomTimeChoosing();
            else if (PreOrderOption.BOOK_PREORDER.equals(option))
                bookPreorder();
        }
    }

    /**
     * Fills the route list, title, phone, price, commission and preorder label from order, and
     * restarts the on-place timer when the order is ARRIVED. The order must not be null.
     */
    void refreshOrderDetails() {
        final RouteAdapter rAdapter = new RouteAdapter(EurotaxiApplication.getInstance(), order.extendedRoute, order.comment);
        listRoute.setAdapter(rAdapter);
        listRoute.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a route line opens navigation to that address with the city and country
                // appended. The maps branch sends text with spaces turned to plus signs: "Main St
                // 5" with place "Town Ukraine" becomes "Main+St+5,+Town+Ukraine".
                if (appSettings.isUseGoogleNav().get()) {
                    String address = order.extendedRoute[position];
                    String place = AppConfig.city + " Ukraine";
                    String navParams = (address + ", " + place).replace(" ", "+");
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + navParams);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    // The intent starts only if some activity can handle it; otherwise the tap
                    // does nothing.
                    if (getActivity().getPackageManager()
                            .queryIntentActivities(mapIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                        startActivity(mapIntent);
                    }
                } else {
                    // The other navigator takes coordinates, so launchNavigation geocodes the text
                    // first. If that app is missing, a toast is shown and the setting is switched
                    // so later taps use the maps branch.
                    Intent yMap = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                    yMap.setPackage("ru.yandex.yandexnavi");
                    PackageManager pm = EurotaxiApplication.getAppContext().getPackageManager();
                    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(yMap, 0);
                    boolean installed = resolveInfos != null && resolveInfos.size() != 0;
                    if (installed) {
                        launchNavigation(order.extendedRoute[position] + ", " + AppConfig.city + " Ukraine", yMap);
                    } else {
                        Toast.makeText(EurotaxiApplication.getAppContext(), noNavigatorText, Toast.LENGTH_SHORT).show();
                        appSettings.newEditor().useGoogleNavSetting().put(true).apply();
                    }
                }
            }

        });
        tvOrderId.setText(orderLabel + "#" + order.orderId);

        tvPhone.setText(order.phone);
        // The commission block needs a known non-zero cost and a commission amount. The total adds
        // the tip when present, e.g. cost 120 and tip 10 show 130.
        if (order.cost != null && order.cost.doubleValue() != 0 && order.commissionAmount != null) {
            if (order.tipAmount != null)
                tvTotalCost.setText(order.cost.add(order.tipAmount).toString());
            else
                tvTotalCost.setText(order.cost.toString());
            tvCommission.setText(order.commissionAmount.toString());
        } else {
            layoutCommission.setVisibility(View.GONE);
        }

        // order price
        Locale currLocale = EurotaxiApplication.getInstance().getResources().getConfiguration().locale;
        // The price shows two decimals in the device locale, e.g. cost 85.5 plus tip 4.5 gives
        // 90.00 (or 90,00 in a comma locale). Without a cost, the text is enlarged, margins shrink
        // and the unknown-cost text is shown, followed by the tip if there is one.
        if (order.cost != null && order.cost.floatValue() != 0) {
            if (order.tipAmount != null)
                tvPrice.setText(String.format(currLocale, "%.02f", order.cost.add(order.tipAmount)));
            else
                tvPrice.setText(String.format(currLocale, "%.02f", order.cost));
        } else {
            tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvPrice.getLayoutParams();
            layoutParams.setMargins(0, 5, 0, 0);
            tvPrice.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) btnMain.getLayoutParams();
            layoutParams1.setMargins(0, 0, 0, 0);
            btnMain.setLayoutParams(layoutParams1);

            if (order.tipAmount != null) {
                tvPrice.setText(costUnknownText + " + " + order.tipAmount);
            } else {
                tvPrice.setText(costUnknownText);
            }
        }
        // The label shows the preorder time as HH:mm and adds the suffix when isPreorderToday
        // returns false.
        if (order.preOrderTime != null) {
            String timeLabel = preorderLabel + ": ";
            SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
            timeLabel += df.format(order.preOrderTime);
            if (!isPreorderToday(order)) {
                timeLabel += " (" + timeSuffix + ")";

            }
            tvPreorderTime.setText(timeLabel);
        }
        if (OrderStatus.ARRIVED.equals(order.status)) {
            startArrivedTimer();
        }

    }

    /**
     * Geocodes the text address through the service. A null result shows the geocode-failure
     * toast; otherwise the coordinates go on to the navigator intent.
     */
    void launchNavigation(final String orderLocation, final Intent mapIntent) {
        GeoCodeResults results = connectionService.geocodeService.geocode(orderLocation);
        if (results == null) {
            showToast(geocodeFailedText);
            return;
        }
        startNavigationWithCoords(results, mapIntent);
    }

    /**
     * Only the first geocoding match is used: its latitude and longitude go into the lat_to and
     * lon_to extras. An empty or missing list shows the failure toast instead.
     */
    void startNavigationWithCoords(GeoCodeResults results, Intent mapIntent) {
        if (results.addresses != null && results.addresses.size() > 0) {
            mapIntent.putExtra("lat_to", results.addresses.get(0).geometry.location.lat);
            mapIntent.putExtra("lon_to", results.addresses.get(0).geometry.location.lng);
            startActivity(mapIntent);
        } else {
            showToast(geocodeFailedText);
        }
    }

    /**
     * Compares the two-digit day of month of now and of the preorder time, e.g. "03" against "04"
     * gives false. An order without a preorder time counts as today.
     */
    public boolean isPreorderToday(Order order) {
        boolean isToday;
        if (order.preOrderTime == null) {
            isToday = true;
        } else {
            String todaysDate = (String) DateFormat.format("dd", new Date());
            String preorderDate = (String) DateFormat.format("dd", order.preOrderTime);
            isToday = todaysDate.equals(preorderDate);
        }
        return isToday;
    }

    /**
     * Locks the offer layout and the activity's back press, marks a booking as in progress and
     * requests it; onBookingResult or onBookingFailed later release the locks. The host is cast to
     * MainActivity without a check.
     */
    void bookOrder(int minutes) {
        setViewEnabled(layoutAccepted, false);
        bookingInProgress = true;
        ((MainActivity) getActivity()).backPressLocked = true;
        Logger.info(TAG, "Order was requested to be booked. orderRoute = " + order.route);
        requestBooking(minutes);
    }


    /**
     * Reverses the locks bookOrder set; order status is left unchanged.
     */
    void onBookingFailed(Exception e) {
        setViewEnabled(layoutAccepted, true);
        bookingInProgress = false;
        ((MainActivity) getActivity()).backPressLocked = false;
        Logger.error(TAG, "Error while booking order. orderId = " + order.orderId, e);
    }

    /**
     * Calls the service synchronously. Any exception, including one thrown inside onBookingResult,
     * ends in onBookingFailed.
     */
    void requestBooking(int minutes) {
        TaxiService service = TaxiService.getInstance();
        try {
            lastBookingResult = service.bookOrder(order, minutes);
            onBookingResult(lastBookingResult, minutes);
        } catch (Exception e) {
            onBookingFailed(e);
        }
    }


    /**
     * Preorder counterpart of bookOrder: it also disables the main controls, books with zero
     * minutes and reports failures through onPreorderFailed.
     */
    public void bookPreorder() {
        disableControls();
        layoutAcceptedPreorder.setEnabled(false);
        bookingInProgress = true;
        ((MainActivity) getActivity()).backPressLocked = true;
        sendPreorderBooking();
    }

    void setViewEnabled(View v, boolean isEnabled) {
        v.setEnabled(isEnabled);
    }

    /**
     * Booking with 0 minutes makes onBookingResult set timeOfArrival to the booking moment itself.
     */
    void sendPreorderBooking() {
        Logger.info(TAG, "Booking preorder. preorderId = " + order.orderId);
        try {
            lastBookingResult = TaxiService.getInstance().bookOrder(order, 0);
            onBookingResult(lastBookingResult, 0);
        } catch (Exception e) {
            onPreorderFailed(e);
        }
    }

    /**
     * Undoes what bookPreorder locked: controls, the preorder layout, the booking flag and the
     * back-press lock.
     */
    void onPreorderFailed(Exception e) {
        enableControls();
        setViewEnabled(layoutAcceptedPreorder, true);
        bookingInProgress = false;
        ((MainActivity) getActivity()).backPressLocked = false;
        Logger.error(TAG, "Error while booking preorder. orderId = " + order.orderId, e);
    }

    public void onPlaceClicked() {
        Logger.info(TAG, "OnPlace was clicked");
        onPlaceButton();
    }

    /**
     * Replaces any running arrival timer with one that calls updateArrivalTimer at once and then
     * every second.
     */
    void startArrivalTimer() {
        if (arrivalTimer != null) {
            arrivalTimer.cancel();
        }
        arrivalTimer = new Timer();
        arrivalTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateArrivalTimer();
            }
        }, 0, 1000);

    }

    /**
     * Replaces any running countdown timer with one that calls updateCountdown at once and then
     * every second.
     */
    void startCountdownTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateCountdown();
            }
        }, 0, 1000);
    }

    /**
     * Shows the time left until order.timeOfArrival; once it has passed, the label turns red and
     * counts the overrun upward. E.g. arrival at 12:10:00 shows 1:30 at 12:08:30, and 1:05 in red
     * at 12:11:05. Nothing is done while the label is GONE.
     */
    void updateCountdown() {
        if (tvTimer.getVisibility() != View.GONE) {
            Date currTime = new Date();
            if (order != null && order.timeOfArrival != null) {
                long timeLeftInSec = (order.timeOfArrival.getTime() - currTime.getTime()) / 1000;
                if (timeLeftInSec > 0) {
                    tvTimer.setText(formatDuration(timeLeftInSec));
                } else {
                    timeLeftInSec = Math.abs(timeLeftInSec);
                    tvTimer.setTextColor(Color.RED);
                    tvTimer.setText(formatDuration(timeLeftInSec));
                }
            }
        }
    }


    /**
     * All four cancel entry points lead to the same cancel-reason layout.
     */
    public void onCancelOrderClicked() {
        cancelOrderIntended();
    }

    public void onCancelOrderUpClicked() {
        cancelOrderIntended();
    }

    public void onCancelOrderWhileWaitingClicked() {
        cancelOrderIntended();
    }

    public void onCancelOrderInCounterClicked() {
        cancelOrderIntended();
    }

    /**
     * Each second, works out how long the driver has waited on place and whether the booking
     * window has passed. For an immediate order the window is counted from bookingTime and is 15
     * minutes or the time to arrival plus 5 minutes, whichever is larger. For a preorder it is 15
     * minutes from preOrderTime.
     */
    void updateArrivalTimer() {
        if (tvTimer.getVisibility() != View.GONE) {
            try {
                Date intendedOrderTime = null;
                if (order.preOrderTime == null) {
                    bookingWindowSeconds = 15 * 60;
                    // the booking window lasts at least until five minutes after arriving on place
                    bookingWindowSeconds = Math.max(bookingWindowSeconds, (int) (order.onPlaceTime.getTime() - order.bookingTime.getTime()) / 1000 + 5 * 60);
                    intendedOrderTime = order.bookingTime;
                } else {
                    bookingWindowSeconds = 15 * 60;
                    intendedOrderTime = order.preOrderTime;
                }
                Date currTime = new Date();

                // E.g. booked at 10:00 and on place at 10:12 gives a window of max(900, 720 + 300)
                // = 1020 s. At 10:20 elapsed is 1200 s, so both labels take the highlight colour,
                // and the label shows the wait since 10:12 as 8:00.
                elapsedSeconds = (int) (currTime.getTime() - intendedOrderTime.getTime()) / 1000;
                elapsedSeconds = Math.max(0, elapsedSeconds);
                waitSeconds = (int) (currTime.getTime() - order.onPlaceTime.getTime()) / 1000;
                waitSeconds = Math.max(0, waitSeconds);
                if (elapsedSeconds >= bookingWindowSeconds) {
                    tvTimer.setTextColor(Color.parseColor("#FF7800"));
                    tvArrivedTime.setTextColor(Color.parseColor("#FF7800"));
                }
                tvTimer.setText(formatDuration((long) waitSeconds));
            } catch (Exception e) {
                Logger.warn(TAG, "Order was probably canceled while on place button was pressed", e);
            }
        }
    }

    /**
     * The tab index is a TabName ordinal, and the switch goes through the service's keep-alive
     * handler.
     */
    void goToTab(final int tabIndex) {
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                TaxiService.getInstance().getKeepAliveHandler().goToTab(tabIndex);
            }
        });
    }

    /**
     * In the counter screen, arriving is refused while the service already has a current order;
     * instead a dialog offers to go back to the trip tab. Otherwise, and always in the main
     * screen, the controls are disabled and arrival is confirmed.
     */
    void onPlaceButton() {
        Logger.info(TAG, "OnPlace was clicked. orderId = " + order.orderId);
        if (getActivity() instanceof CounterActivity) {
            if (TaxiService.getInstance().getCurrentOrder() != null) {
                SingleButtonDialogFragment.newBuilder().setMessage(anotherOrderText)
                        .setButtonText(getString(R.string.go_to_the_order)).build()
                        .setOnButtonClick(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().onBackPressed();
                                EventBus.getDefault().post(new StatusEvent(TabName.TRIP.ordinal()));
                            }
                        }).show(getFragmentManager(), "anotherOrder");
            } else {
                ((CounterActivity) getActivity()).fromOrderFlow = false;
                disableControls();
                confirmOnPlace();
            }
        } else {
            disableControls();
            confirmOnPlace();
        }
    }

    /**
     * Reports arrival to the server only once. When onPlaceTime is already set, a repeat press
     * skips the call and goes straight to markArrived.
     */
    void confirmOnPlace() {
        if (order.onPlaceTime == null)
            onOnPlaceResponse(connectionService.serverApi.reportArrivalOnPlace(order.orderId));
        else
            markArrived();
    }

    /**
     * A null response means the report failed: controls come back and the status stays as it was.
     * Otherwise arrival is stamped locally, and updateArrivalTimer counts waiting from that stamp.
     */
    void onOnPlaceResponse(DummyResponse response) {
        if (response == null)
            enableControls();
        else {
            order.onPlaceTime = new Date();
            markArrived();
        }
    }

    /**
     * Sets ARRIVED and makes the order the service's current order if there is none. It then
     * either leaves the counter screen for the trip tab, or redraws here and starts the on-place
     * timer.
     */
    void markArrived() {
        enableControls();
        order.status = ARRIVED;
        if (TaxiService.getInstance().getCurrentOrder() == null)
            TaxiService.getInstance().setCurrentOrder(order);
        if (getActivity() instanceof CounterActivity) {
            EventBus.getDefault().post(new StatusEvent(TabName.TRIP.ordinal()));
            ((CounterActivity) getActivity()).fromOrderFlow = true;
            getActivity().onBackPressed();
        } else {
            order.status = ARRIVED;
            refresh();
            startArrivedTimer();
        }
    }


    /**
     * Stops the countdown before starting the on-place timer, because both timers write tvTimer.
     * arrivalTime keeps its first value across calls.
     */
    void startArrivedTimer() {
        cancelTimer(countdownTimer);
        countdownTimer = null;
        if (arrivalTime == null) {
            arrivalTime = new Date();
        }
        startArrivalTimer();
    }


    /**
     * Saves the current status in the service before showing the time list; both the back entry
     * and a chosen time restore the status from there.
     */
    public void setCustomTimeChoosing() {
        TaxiService.getInstance().setOrderStatus(order.status);
        order.status = CUSTOM_TIME_CHOOSING;
        refresh();
    }

    /**
     * Books with the maximum booking time from settings; selectLessThan5Min uses the minimum.
     */
    public void selectTimeLessThan10() {
        selectArrivalTime(settingsStore.getMaxBookingTime());
    }

    /**
     * The offer layout and the controls are disabled until onBookingResult or onBookingFailed
     * enables them again.
     */
    void selectArrivalTime(int minutes) {
        Log.i(TAG, "Selecting arrival time. orderId = " + order.orderId
                + ", time = " + minutes + " minutes");
        layoutAccepted.setEnabled(false);
        disableControls();
        bookOrder(minutes);
    }

    /**
     * Handles four outcomes. Unavailable and lost connection release the locks and return to the
     * air tab; lost connection also shows an error, or defers the back press when there is no auth
     * token. Success confirms the order with an arrival deadline and moves to the trip tab. Any
     * other result drops the order from the cache, the notification bar and the screen.
     */
    void onBookingResult(BookingResult result, int minutes) {
        enableControls();
        if (result.equals(BookingResult.ACTION_UNAVAILABLE)) {
            layoutAccepted.setEnabled(true);
            bookingInProgress = false;
            ((MainActivity) getActivity()).backPressLocked = false;
            EventBus.getDefault().post(new StatusEvent(TabName.AIR.ordinal()));
        } else if (result.equals(BookingResult.LOST_CONNECTION)) {
            layoutAccepted.setEnabled(true);
            if (connectionService.authToken == null)
                ((MainActivity) getActivity()).deferBackPress();
            else {
                try {
                    connectionErrorText = getResources().getString(R.string.error_connecting_to_server);
                    showToast(connectionErrorText);
                } catch (IllegalStateException e) {
                    Logger.warn(TAG, "Showing error when activity is not visible", e);
                }
            }
            bookingInProgress = false;
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).backPressLocked = false;
            EventBus.getDefault().post(new StatusEvent(TabName.AIR.ordinal()));
        } else if (result.equals(BookingResult.SUCCESSFULL_BOOKING)) {
            order.status = CONFIRMED;
            order.bookingTime = new Date();
            // E.g. 10 minutes gives a deadline 600000 ms after now, which updateCountdown then
            // counts down.
            long timeInFuture = new Date().getTime() + minutes * 60 * 1000;
            order.timeOfArrival = new Date(timeInFuture);
            // A preorder is not made current here; markArrived later makes it current if the
            // service has no current order.
            if (TaxiService.getInstance().getCurrentOrder() == null && order.preOrderTime == null)
                TaxiService.getInstance().setCurrentOrder(order);
            EventBus.getDefault().post(new StatusEvent(TabName.TRIP.ordinal()));
            layoutAccepted.setEnabled(true);
            bookingInProgress = false;
            if (getActivity() != null) {
                ((MainActivity) getActivity()).deferBackPress();
                ((MainActivity) getActivity()).backPressLocked = false;
            }
            messageNotifier.showPrompt(TaxiService.getInstance(), bookedMessage, true);
        } else {
            EventBus.getDefault().post(new StatusEvent(TabName.AIR.ordinal()));
            // The notification id is the order id narrowed to int, the same id onRejectResponse
            // cancels.
            notificationManager.cancel((int) order.orderId);
            orderCache.removeOrder(order);
            try {
                ((MainActivity) getActivity()).deferBackPress();
            } catch (Exception e) {
                Logger.warn(TAG, "Failed to do onBackPressed after unsuccessful booking attempt", e);
            }
            bookingInProgress = false;
            try {
                ((MainActivity) getActivity()).backPressLocked = false;
            } catch (Exception e) {
                Logger.warn(TAG, "Failed to rewrite isCurrentlyBooking after unsuccessful booking attempt", e);
            }
            layoutAccepted.setEnabled(true);
        }
    }

    void removeOrderFromCache(Order order) {
        orderCache.removeOrder(order);
    }

    /**
     * Sends the rejection. On a non-null response, onRejectResponse removes the order from the
     * cache and the notification bar and closes the screen; the buttons are reset in either case.
     */
    void rejectOrder(Order order) {
        onRejectResponse(order, connectionService.serverApi.rejectOrder(order.orderId));
    }

    void onRejectResponse(Order order, DummyResponse response) {
        if (response != null) {
            removeOrderFromCache(order);
            notificationManager.cancel((int) order.orderId);
            try {
                ((MainActivity) getActivity()).deferBackPress();
            } catch (Exception e) {
                Logger.warn(TAG, "Failed to do onBackPressed after order rejection", e);
            }
        }
        resetButtons();
    }

    void resetButtons() {
        layoutAccepted.setEnabled(true);
        layoutAcceptedPreorder.setEnabled(true);
        enableControls();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.info(TAG + ".lifecycle", "onSaveInstanceState");
    }


    /**
     * Locks both offer layouts and the controls before rejecting; onRejectResponse enables them
     * again through resetButtons.
     */
    void rejectOrderAction() {
        Logger.info(TAG, "Order was rejected. orderId = " + order.orderId);
        layoutAcceptedPreorder.setEnabled(false);
        layoutAccepted.setEnabled(false);
        disableControls();
        rejectOrder(order);
    }

    public void onDeclineOrder() {
        rejectOrderAction();
    }

    public void onDeclinePreorder() {
        rejectOrderAction();
    }

    public void selectLessThan5Min() {
        selectArrivalTime(settingsStore.getMinBookingTime());
    }

    /**
     * Dials the number shown in tvPhone directly with ACTION_CALL, which needs the call-phone
     * permission.
     */
    public void callClient() {
        String phoneNumber = tvPhone.getText().toString();
        Logger.info(TAG, "Calling the client. phoneNumber = " + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    /**
     * Shows nothing when the application context is unavailable.
     */
    void showToast(String text) {
        if (EurotaxiApplication.getAppContext() != null)
            Toast.makeText(EurotaxiApplication.getAppContext(), text,
                    Toast.LENGTH_SHORT).show();
    }

    public void finishOrder() {
        disableControls();
        Logger.info(TAG, "Order was finished. orderId = " + order.orderId);
        finishTrip(order);
    }

    /**
     * Refuses to start without a recent location fix. sendStartTrip, including the refresh in its
     * response handler, finishes before the counter is started for this order id and the persisted
     * counter totals are zeroed.
     */
    public void startTrip() {
        if (locationTracker.getRecentLocation() == null) {
            Toast.makeText(EurotaxiApplication.getAppContext(), getString(R.string.unknown_location),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        disableControls();
        Logger.info(TAG, "Trip was started. orderId = " + order.orderId);
        sendStartTrip();
        counterTracker.startForOrder(order.orderId);
        resetCounterSettings();
    }

    /**
     * Sets the counter's chargeable waiting to the time past the booking window. A preorder
     * recomputes elapsed from preOrderTime; an immediate order uses the last value from
     * updateArrivalTimer. E.g. a window of 1020 s with 1200 s elapsed gives 180 s, and 900 s
     * elapsed gives 0.
     */
    void computeWaitingTime() {
        if (order.preOrderTime != null) {
            Date currTime = new Date();
            elapsedSeconds = (int) (currTime.getTime() - order.preOrderTime.getTime()) / 1000;
            elapsedSeconds = Math.max(0, elapsedSeconds);
        }

        if (elapsedSeconds > bookingWindowSeconds) {
            counterTracker.waitingSeconds = elapsedSeconds - bookingWindowSeconds;
        } else counterTracker.waitingSeconds = 0;
    }

    /**
     * Saves the status in the service and switches to the cancel-reason layout; reloadStatus
     * restores the saved status.
     */
    void cancelOrderIntended() {
        TaxiService.getInstance().setOrderStatus(order.status);
        order.status = INTENDED_TO_CANCEL;
        refresh();
    }

    /**
     * Restores the status saved before the cancel or time-choosing layout, then redraws and
     * refills the details.
     */
    public void reloadStatus() {
        order.status = TaxiService.getInstance().getOrderStatus();
        refresh();
        refreshOrderDetails();
    }

    /**
     * Greys the button with fixed colours as well as disabling it; null is ignored.
     */
    void disableButton(Button btn) {
        if (btn != null) {
            btn.setEnabled(false);
            btn.setBackgroundColor(Color.parseColor("#1f282c"));
            btn.setTextColor(Color.parseColor("#8a8888"));
        }
    }


    /**
     * Applies the status to the screen. It resolves the status, toggles every mapped view, then
     * runs the steps for that status: the countdown, the time list, booking labels, counter
     * buttons and the counter redraw timer.
     */
    @Override
    public void refresh() {
        // With no order, the status follows the show-counter setting. An order without a status is
        // treated as a new offer, immediate or preorder depending on preOrderTime.
        OrderStatus status = (order != null) ? order.status : settingsStore.isShowCounterEnabled() ? OrderStatus.COUNTER_OFF : OrderStatus.NO_ORDER;
        if (status == null) {
            status = order.preOrderTime == null ? ACCEPTED : ACCEPTED_FOR_PREORDERS;
        }
        if (status.equals(UNCHANGED_STATUS))
            return;
        // Views that were not found stay null in the map and are skipped.
        for (View v : statusViewMap.keySet()) {
            if (v == null) continue;
            boolean shown = false;
            List<OrderStatus> selectionStatuses = statusViewMap.get(v);
            for (OrderStatus searchStatus : selectionStatuses) {
                shown |= searchStatus.equals(status);
            }
            if (shown) {
                v.setVisibility(View.VISIBLE);
                v.setEnabled(true);
            } else {
                v.setVisibility(View.GONE);
                v.setEnabled(false);
            }
        }
        // While CONFIRMED, start-trip stays disabled and the countdown starts; in the counter
        // screen it starts only when a deadline is set.
        if (status.equals(OrderStatus.CONFIRMED)) {
            disableButton(btnStartTrip);
            if (getActivity() instanceof CounterActivity) {
                disableButton(btnStartTrip);
                if (order.timeOfArrival != null)
                    startCountdownTimer();
            } else
                startCountdownTimer();
        }

        if (status.equals(ACCEPTED) || status.equals(ACCEPTED_FOR_PREORDERS)) {
            tvPhone.setVisibility(View.GONE);
            if (order.cost != null && order.cost.doubleValue() != 0 && order.commissionAmount != null) {
                layoutCommission.setVisibility(View.VISIBLE);
            } else layoutCommission.setVisibility(View.GONE);
        } else {
            tvPhone.setVisibility(View.VISIBLE);
            layoutCommission.setVisibility(View.GONE);
        }

        // The back entry is put at position 0, so position n maps to the nth generated value. Both
        // branches restore the saved status first; a chosen entry's text is parsed as minutes and
        // booked.
        if (status.equals(CUSTOM_TIME_CHOOSING)) {
            final LanguageListAdapter adapter = new LanguageListAdapter();
            adapter.setContext(getActivity());
            ArrayList<String> times = arrivalTimeOptions.buildStepValues();
            times.add(0, backLabel);

            adapter.setItems(times);
            listTimeOptions.setAdapter(adapter);

            listTimeOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        order.status = TaxiService.getInstance().getOrderStatus();
                        refresh();
                    } else {
                        int selectedMinutes = Integer.parseInt(adapter.getItemText(position));
                        order.status = TaxiService.getInstance().getOrderStatus();
                        refresh();
                        refreshOrderDetails();
                        selectArrivalTime(selectedMinutes);
                    }
                }
            });
        }

        // The booking buttons show the configured limits, e.g. a minimum of 5 shows "< 5".
        if (status.equals(ACCEPTED)) {
            btnLessThan5Minutes.setText("< " + settingsStore.getMinBookingTime());
            btnLessThan10Minutes.setText("< " + settingsStore.getMaxBookingTime());
        }

        if (status.equals(CONFIRMED)) {
            clearCounter();
        }

        // While metering, only cancel and finish are offered; counter-on and tariff change are
        // hidden.
        if (status.equals(COUNTER_ON)) {
            btnCounterOn.setEnabled(false);
            btnCounterOn.setVisibility(View.GONE);
            btnChangeTariff.setEnabled(false);
            btnChangeTariff.setVisibility(View.GONE);
            btnCancelInCounter.setEnabled(true);
            btnCancelInCounter.setVisibility(View.VISIBLE);
            btnFinishInCounter.setEnabled(true);
            btnFinishInCounter.setVisibility(View.VISIBLE);
        }

        // With the counter off, only counter-on is offered.
        if (status.equals(COUNTER_OFF)) {
            btnCancelInCounter.setEnabled(false);
            btnCancelInCounter.setVisibility(View.GONE);
            btnFinishInCounter.setEnabled(false);
            btnFinishInCounter.setVisibility(View.GONE);
            btnCounterOn.setEnabled(true);
            btnCounterOn.setVisibility(View.VISIBLE);
        }

        // Once the counter order is finished, only the hide button remains.
        if (status.equals(COUNTER_ORDER_FINISHED)) {
            btnCancelInCounter.setEnabled(false);
            btnCancelInCounter.setVisibility(View.GONE);
            btnFinishInCounter.setEnabled(false);
            btnFinishInCounter.setVisibility(View.GONE);
            btnCounterOn.setEnabled(false);
            btnCounterOn.setVisibility(View.GONE);
            btnHideOrder.setVisibility(View.VISIBLE);
            btnHideOrder.setEnabled(true);
        }

        // When MainActivity already carries a pre-order option, updateView acts on it, so the
        // offer buttons are hidden.
        if (status.equals(ACCEPTED) && getActivity() instanceof MainActivity && ((MainActivity) getActivity()).preOrderOption != null) {
            layoutAccepted.setVisibility(View.GONE);
        }

        if (status.equals(ACCEPTED_FOR_PREORDERS) && getActivity() instanceof MainActivity && ((MainActivity) getActivity()).preOrderOption != null) {
            layoutAcceptedPreorder.setVisibility(View.GONE);
        }
        // Each refresh in COUNTER_ON replaces the redraw timer, so only one runs; the tracker
        // starts only if it has no order id yet.
        if (order != null && status == COUNTER_ON) {
            if (counterTracker.orderId == null)
                counterTracker.startForOrder(order.orderId);
            cancelTimer(counterTimer);
            counterTimer = null;
            counterTimer = new Timer();
            counterTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    updateCounterViews();
                }
            }, 0, 1000);
        }

        // With no order, the counter is switched off and its views are redrawn empty.
        if (order == null) {
            resetCounter();
        }

        // A finished counter order is drawn once with its final totals, since no redraw timer runs
        // in that status.
        if (COUNTER_ORDER_FINISHED.equals(status)) {
            updateCounterViews();
        }
    }

    void resetCounter() {
        counterTracker.turnOff();
        updateCounterViews();
    }

    public void onCounterRefresh() {
        resetOrderFragment();
    }

    /**
     * The log line uses the tracker's order id when order is null, matching the fallback in
     * finishTrip.
     */
    public void finishCounterTrip() {
        Logger.info(TAG, "Finishing trip in counter. orderId = "
                + ((order == null) ? counterTracker.orderId.longValue() : order.orderId));
        disableControls();
        finishTrip(order);
    }

    /**
     * Requires every permission to be granted and a location fix. It then zeroes the persisted
     * totals and asks the server for a counter order, whose id drives the meter.
     */
    public void startCounter() {
        if (permissionHelper.getMissingPermissions().length != 0) {
            Toast.makeText(EurotaxiApplication.getAppContext(), getString(R.string.check_permission_settings_text),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (locationTracker.getRecentLocation() == null) {
            Toast.makeText(EurotaxiApplication.getAppContext(), getString(R.string.unknown_location),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (appSettings != null)
            appSettings.newEditor().counterOrderIdSetting().put(0L).totalWaitingTimeSetting().put(0L).totalDistanceSetting().put(0f)
                    .totalPriceSetting().put(0f).apply();
        Logger.info(TAG, "Starting counter");
        disableControls();
        requestCounterOrder();
    }

    public void onCounterOn() {
        order.status = COUNTER_ON;
        refresh();
    }


    /**
     * The info line lists the tariff, district and price per km when each is known. The total
     * shows fewer decimals as it grows: 99.456 shows 99.46, 150.44 shows 150.4 and 1234.5 shows
     * 1235. A total time of 125 shows as 02:05.
     */
    void updateCounterViews() {

        if (counterTracker.orderId == null) {
            tvCounterInfo.setVisibility(View.GONE);
            tvCounterInfo.setText("");
            tvPrice.setText("");
        } else {
            String info = "";
            tvCounterInfo.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(counterTracker.getTariffName())) {
                info += counterTracker.getTariffName();
            }
            if (!TextUtils.isEmpty(counterTracker.getDistrictName())) {
                info += " " + counterTracker.getDistrictName() + " ";
            }
            if (counterTracker.getPricePerKm() != null) {
                info += "\n (" + counterTracker.getPricePerKm() + " " + counterUnitText + ")";
            }
            if ((info.length() > 0) && isAdded()) {
                tvCounterInfo.setText(counterLabel + " " + info);
            }
        }

        tvCounterRouteLength.setText(String.format("%.2f", counterTracker.getRouteLength()) + " " + distanceUnit);
        tvCounterPrice.setText(String.format("%.2f", counterTracker.getDistanceCost()) + " " + currencyUnit);
        tvCounterDuration.setText(String.format("%02d:%02d", counterTracker.getTotalTime() / 60, counterTracker.getTotalTime() % 60));
        tvCounterWaiting.setText(String.format("%.2f", counterTracker.getWaitingCost()) + " " + currencyUnit);
        float total = counterTracker.getTotalCost().floatValue();
        if (total < 100)
            tvCounterTotal.setText(String.format("%.2f", counterTracker.getTotalCost()));
        else if (total >= 100 && total < 1000)
            tvCounterTotal.setText(String.format("%.1f", counterTracker.getTotalCost()));
        else tvCounterTotal.setText(String.format("%.0f", counterTracker.getTotalCost()));
    }

    void requestCounterOrder() {
        onCounterOrderCreated(connectionService.serverApi.createOrder());
    }

    /**
     * A non-null response becomes a bare Order carrying only the server id, in COUNTER_ON, and is
     * made the service's current order. A null response only re-enables the controls.
     */
    void onCounterOrderCreated(CreateOrderResponse response) {
        if (response != null) {
            counterStatus = COUNTER_ON;
            resetCounter();
            order = new Order();
            order.orderId = response.id;
            order.status = COUNTER_ON;
            // set id for counter tracker to let it understand that it is already started: the refresh
            // that setCurrentOrder causes then does not start it a second time
            counterTracker.startForOrder(response.id);
            TaxiService.getInstance().setCurrentOrder(order);
            refresh();
        }
        enableControls();
    }

    /**
     * Keeps the finished counter order on screen with its final totals; the timers stop so the
     * totals no longer change here.
     */
    void finishCounterOrder() {
        order.status = COUNTER_ORDER_FINISHED;
        counterTracker.setPartiallyOn();
        cancelTimers();
        refresh();
    }

    /**
     * Returns the screen to its empty state. Timers stop, the counter and its persisted totals are
     * cleared and the service's current order is removed; detach and attach then rebuild the view.
     */
    void resetOrderFragment() {
        // The tab is switched only once the fragment is resumed; see goToTab.
        goToTab(TabName.AIR.ordinal());
        cancelTimers();
        arrivalTime = null;
        clearCounter();
        TaxiService.getInstance().setCurrentOrder((Order)null);
        resetCounter();
        resetCounterSettings();
        getFragmentManager().beginTransaction()
                .detach(this).attach(this).commit();
    }

    void cancelTimers() {
        cancelTimer(arrivalTimer);
        arrivalTimer = null;
        cancelTimer(countdownTimer);
        countdownTimer = null;
        cancelTimer(counterTimer);
        counterTimer = null;
    }

    void clearCounter() {
        if (counterTracker != null) {
            counterTracker.turnOff();
            resetCounterViews();
        }
    }

    /**
     * Zero values use the same units and formats as updateCounterViews: 0.00 for amounts and 00:00
     * for duration.
     */
    void resetCounterViews() {
        tvCounterInfo.setText("");
        tvCounterRouteLength.setText(String.format("%.2f", 0f) + " " + distanceUnit);
        tvCounterPrice.setText(new DecimalFormat("0.00").format(BigDecimal.ZERO) + " " + currencyUnit);
        tvCounterDuration.setText(String.format("%02d:%02d", 0, 0));
        tvCounterWaiting.setText(new DecimalFormat("0.00").format(BigDecimal.ZERO) + " " + currencyUnit);
        tvCounterTotal.setText(new DecimalFormat("0.00").format(BigDecimal.ZERO));
    }

    /**
     * Locks the controls and the reason layout, then sends the reason; onCancelResponse unlocks
     * them whatever the result.
     */
    void cancelOrder(CancelReason reason) {
        Logger.info(TAG, "Canceling order. reason = " + reason);
        disableControls();
        setViewEnabled(layoutCancel, false);
        Logger.info(TAG, "order " + order.route + " was requested to be canceled by user");
        sendCancel(reason);


    }

    void sendCancel(CancelReason reason) {
        onCancelResponse(connectionService.serverApi.cancelOrder(order.orderId, new CancelOrderMessage(reason)));
    }

    /**
     * The status checked on success is the one cancelOrderIntended saved, so a metered order
     * returns to COUNTER_OFF. In MainActivity2 the air tab is queued and the current order is
     * dropped. The counter screen is closed and a cancelled prompt is shown.
     */
    void onCancelResponse(DummyResponse response) {
        enableControls();
        setViewEnabled(layoutCancel, true);
        if (response != null) {
            cancelTimers();
            arrivalTime = null;
            if (order != null)
                if (COUNTER_ON.equals(TaxiService.getInstance().getOrderStatus())) {
                    clearCounter();
                    order.status = OrderStatus.COUNTER_OFF;
                    refresh();
                }
            if (getActivity() instanceof MainActivity2) {
                goToTab(TabName.AIR.ordinal());
                TaxiService.getInstance().setCurrentOrder((Order)null);
            }
            if (getActivity() instanceof CounterActivity)
                getActivity().onBackPressed();
            messageNotifier.showPrompt(TaxiService.getInstance(), cancelledMessage, true);
        }
    }

    public void cancelBreakdown() {
        cancelOrder(CancelReason.BREAKDOWN);
    }

    public void cancelOther() {
        cancelOrder(CancelReason.OTHER);
    }

    public void cancelPolice() {
        cancelOrder(CancelReason.POLICE);
    }

    public void cancelClientRefused() {
        cancelOrder(CancelReason.CLIENT_REFUSED);
    }

    /**
     * The final cost is the order's fixed cost when it is non-zero, otherwise the meter total,
     * rounded to a whole unit: 147.6 from the meter is sent as 148. The id is read before the
     * tracker's id is set to -1, and the route length is sent along with the cost.
     */
    void finishTrip(Order order) {
        counterTracker.setPartiallyOn();
        double taximeterCost = counterTracker.getTotalCost().doubleValue();
        double resultCost = -1;
        if (order != null && order.cost != null && order.cost.doubleValue() != 0f)
            resultCost = order.cost.doubleValue();
        else
            resultCost = taximeterCost;
        long orderId;
        if (order != null)
            orderId = order.orderId;
        else
            orderId = counterTracker.orderId;
        resultCost = Math.round(resultCost);
        counterTracker.setOrderId(-1L);
        sendTripFinish(resultCost, orderId);
    }

    void sendTripFinish(double resultCost, long orderId) {
        onFinishResponse(connectionService.serverApi.finishTrip(orderId, new TripFinishingMessage(counterTracker.getRouteLength(), resultCost)));
    }

    /**
     * A metered order stays on screen in its finished state, and any other order resets the
     * fragment. A null response changes nothing except re-enabling the controls.
     */
    void onFinishResponse(DummyResponse response) {
        if (response != null) {
            if (order != null && COUNTER_ON.equals(order.status))
                finishCounterOrder();
            else
                resetOrderFragment();
        }
        enableControls();
    }

    void sendStartTrip() {
        onStartTripResponse(connectionService.serverApi.landPassenger(order.orderId));
    }

    /**
     * Fixed-cost orders, and orders placed while the counter setting is off, go to LANDED; all
     * others start metering in COUNTER_ON. The counter is reset before waiting time is set and
     * refresh runs, and the on-place timer stops.
     */
    void onStartTripResponse(DummyResponse response) {
        if (response != null) {
            if (order.cost != null && order.cost.doubleValue() != 0.0) {
                order.status = LANDED;
            } else if (settingsStore.isShowCounterEnabled()) {
                order.status = COUNTER_ON;
            } else {
                order.status = LANDED;
            }
            resetCounter();
            computeWaitingTime();
            refresh();
            cancelTimer(arrivalTimer);
            arrivalTimer = null;
            arrivalTime = null;
        }
        enableControls();
    }

    /**
     * Paired with enableControls around each server call: the main and counter-on buttons are
     * disabled and the progress bar is shown.
     */
    void disableControls() {
        btnMain.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        btnCounterOn.setEnabled(false);
    }

    void enableControls() {
        btnMain.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        btnCounterOn.setEnabled(true);
    }

    @Override
    public void onActionUnavailable(String message) {
    }

    @Override
    public void onUnactiveDriver(String message) {
    }

    @Override
    public void onEmptyImei(String message) {
    }

    @Override
    public void onBookingSuccess(JSONObject message) {
    }

    @Override
    public void onNewOrder(NewOrderMessage message) {
    }

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage acknmsg) {
    }

    @Override
    public void onOrderUpdate(UpdateOrderMessage message) {
        if (order == null)
            return;
        // A cancel message for another order is ignored. For the current order, counter and timers
        // are cleared; the counter screen is also closed. An update is shown only while the view
        // exists; onResume shows the order on the new one.
        if (message.status.equals("cancelled")) {
            if (order.orderId == message.orderId) {
                clearCounter();
                arrivalTime = null;
                cancelTimers();
                if (getActivity() instanceof CounterActivity)
                    getActivity().onBackPressed();
            }
        } else {
            if (message.orderId == order.orderId && getView() != null) {
                refreshOrderDetails();
                refresh();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A retained fragment attached again after a configuration change gets no new onCreate, so
        // the registrations that onDetach removed are made here. On the first attach connection is
        // still unset and onCreate registers.
        if (connection != null) {
            connection.addListener(this);
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Undoes the listener and EventBus registrations and stops all timers, so no tick touches the
     * views while detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Logger.info(TAG + ".lifecycle", "onDetach");
        connection.removeListener(this);
        EventBus.getDefault().unregister(this);
        arrivalTime = null;
        cancelTimers();
    }

    /**
     * Delivered on the main thread, and ignored while this fragment is not the active one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OrderUpdateEvent event) {
        if (active) {
            order = event.order;
            updateView();
        }
    }

    /**
     * Adds to pendingActions directly; onOrderRemoval uses it only when not resumed, so the next
     * onResume runs it.
     */
    public void queueLeaveTimeChooser() {
        pendingActions.add(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) getActivity()).leaveTimeChooser();
            }
        });
    }

    /**
     * Leaves the screen when the server removes the shown order, but only while it is still an
     * unbooked offer or in time choosing and no booking is under way.
     */
    @Override
    public void onOrderRemoval(RemoveOrderMessage message) {
        if (order == null)
            return;
        if ((OrderStatus.ACCEPTED.equals(order.status) || OrderStatus.ACCEPTED_FOR_PREORDERS.equals(order.status)
                || OrderStatus.CUSTOM_TIME_CHOOSING.equals(order.status))
                && isAdded()) {
            if (message.orderId == order.orderId && !bookingInProgress) {
                if (getActivity() instanceof MainActivity) {
                    if (resumed)
                        ((MainActivity) getActivity()).leaveTimeChooser();
                    else
                        queueLeaveTimeChooser();
                } else {
                    getActivity().onBackPressed();
                }
                messageNotifier.showPrompt(TaxiService.getInstance(), removedMessage, false);
            }
        }
    }

    protected void onSosPressed() {
        sendSos();
    }

    /**
     * Does nothing when SOS is disabled. Without fine location permission it requests the
     * permission and sends the SOS without coordinates; SosMessage takes longitude first.
     */
    protected void sendSos() {
        if (settingsStore.isSosEnabled()) {
            GeographicalPoint3D point3D = null;
            if (permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
                point3D = locationTracker.getCurrentPoint();
            else
                permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, getActivity());
            // The alarm sound plays on every SOS, whether or not a position is available. Its player
            // is released once the sound has ended.
            MediaPlayer sosSound = MediaPlayer.create(getActivity(), R.raw.sos_sound);
            sosSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            sosSound.start();
            if (point3D != null) {
                connectionService.serverApi.sendSos(new SosMessage(point3D.longitude, point3D.latitude));
            } else {
                connectionService.serverApi.sendSos(new SosMessage(null, null));
            }
        }
    }

    /**
     * Zeroes the same persisted counter keys that startCounter clears.
     */
    private void resetCounterSettings() {
        appSettings.newEditor().counterOrderIdSetting().put(0L).totalWaitingTimeSetting().put(0L).totalDistanceSetting().put(0f)
                .totalPriceSetting().put(0f).apply();
    }

    private void cancelTimer(Timer timer) {
        if (timer != null) timer.cancel();
    }

    /**
     * Durations above one hour use hh:mm:ss, otherwise m:ss: 3725 gives 01:02:05, 125 gives 2:05
     * and exactly 3600 gives 60:00.
     */
    private String formatDuration(long seconds) {
        String res = "";
        if (seconds > 3600)
            res = String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
        else res = (seconds / 60) + ":" + String.format("%02d", (seconds % 60));
        return res;
    }
}
