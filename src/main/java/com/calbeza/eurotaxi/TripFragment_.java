/*
 * Connects the trip screen fragment to AndroidAnnotations plumbing on top of OrderFragment.
 * onCreate fills the base class's string fields and service fields and registers this fragment
 * with its own OnViewChangedNotifier. onViewCreated then fires that notifier, whose callback binds
 * the layout's views into base fields and attaches click listeners that call base handlers;
 * onDestroyView clears those fields again. Overridden base methods are rerouted by kind: result
 * handlers and timer ticks are posted to the main thread and dropped once the fragment has lost
 * its activity or view, sends run on a background executor, and the rest assert the main thread
 * before running directly.
 */
package com.calbeza.eurotaxi;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.connector.AppServerConnection;
import com.calbeza.eurotaxi.connector.AppUdpConnector;
import com.calbeza.eurotaxi.connector.BookingResult;
import com.calbeza.eurotaxi.connector.messages.CreateOrderResponse;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.counter.AndroidLocationTracker;
import com.calbeza.eurotaxi.counter.AppTaxiCounter;
import com.calbeza.eurotaxi.model.CancelReason;
import com.calbeza.eurotaxi.model.GeoCodeResults;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.orderpopups.SingletonOrderPopupManager;
import com.calbeza.eurotaxi.utils.TaxiButton;
import com.calbeza.taxi838.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that injects resources and views and dispatches
 * calls to the UI thread or to background tasks.
 */
public final class TripFragment_
    extends OrderFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view for this fragment, set in onCreateView and cleared in onDestroyView; findViewById
     * searches only below it, so view lookups work only between those two calls.
     */
    private View contentView_;
    /**
     * Per-instance notifier: while onCreate has it installed as the current one, initResources_
     * registers this fragment with it, and onViewCreated later fires it to run onViewChanged.
     */
    private final OnViewChangedNotifier injectionHolder_ = new OnViewChangedNotifier();

    /**
     * Field setup must run before the base class's onCreate, wrapped in a save-and-restore of the
     * value held by OnViewChangedNotifier.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // replaceNotifier makes injectionHolder_ the current notifier and returns the one it
        // displaced, which is kept in holder so it can be put back afterwards.
        OnViewChangedNotifier holder = OnViewChangedNotifier.replaceNotifier(injectionHolder_);
        // initResources_ dereferences getActivity(), which works here because a fragment is
        // attached to its activity before onCreate runs.
        initResources_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Putting the previous notifier back ends the window in which registrations go to this
        // fragment, so listeners registered later by other code do not land in injectionHolder_.
        OnViewChangedNotifier.replaceNotifier(holder);
    }

    /**
     * Looks up ids only inside this fragment's own root view. Before onCreateView or after
     * onDestroyView it returns null instead of throwing, which is why every binding in onViewChanged(finder)
     * is null-checked.
     */
    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        // Ids are searched only in this fragment's subtree, so an id that exists elsewhere in the
        // activity's layout is not found here.
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class gets the first chance to supply the view; trip_layout is inflated only
        // when it returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to
            // container itself.
            contentView_ = inflater.inflate(R.layout.trip_layout, container, false);
        }
        return contentView_;
    }

    /**
     * After the base tears down the view, drop every reference bound in onViewChanged(finder) so a destroyed
     * view hierarchy is not kept alive while the fragment instance survives. Any view field added
     * to onViewChanged(finder) must also be cleared here.
     */
    @Override
    public void onDestroyView() {
        // The base teardown runs first, while the fields below still point at the old views, so
        // base code can still reach them there.
        super.onDestroyView();
        // With contentView_ cleared, findViewById returns null from here on, so stray lookups
        // after teardown get null rather than views of the destroyed hierarchy.
        contentView_ = null;
        layoutCounterOn = null;
        layoutOrderDescription = null;
        layoutTimeChoosing = null;
        layoutCancel = null;
        layoutLanded = null;
        layoutConfirmed = null;
        layoutAcceptedPreorder = null;
        layoutAccepted = null;
        layoutArrived = null;
        tvOrderId = null;
        listRoute = null;
        tvPhone = null;
        btnCancelBreakdown = null;
        btnCancelOther = null;
        btnCancelPolice = null;
        btnCancelClientRefused = null;
        tvCounterInfo = null;
        btnBackToOrder = null;
        tvPrice = null;
        btnMain = null;
        btnLessThan5Minutes = null;
        btnLessThan10Minutes = null;
        btnMyTime = null;
        btnOnPlace = null;
        btnStartTrip = null;
        progressBar = null;
        tvArrivedTime = null;
        tvTimer = null;
        tvPreorderTime = null;
        layoutCommission = null;
        tvTotalCost = null;
        tvCommission = null;
        listTimeOptions = null;
        btnChangeTariff = null;
        btnCounterOn = null;
        tvCounterTotal = null;
        layoutCounter = null;
        divider1 = null;
        tvCounterDistance = null;
        tvCounterRouteLength = null;
        tvCounterPrice = null;
        tvTimeDescription = null;
        tvCounterDuration = null;
        tvCounterWaiting = null;
        divider2 = null;
        btnCancelInCounter = null;
        btnFinishInCounter = null;
        btnHideOrder = null;
    }

    private void initResources_(Bundle savedInstanceState) {
        // The string fields below are read once per onCreate and keep those values until onCreate
        // runs again.
        Resources resources_ = getActivity().getResources();
        // appSettings is built with new on each onCreate, unlike the getInstance lookups further
        // down.
        appSettings = new AppPreferences2(getActivity());
        // Registration goes to whichever notifier is current; onCreate has made that
        // injectionHolder_, so this line depends on initResources_ being called only inside that
        // window.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        distanceUnit = resources_.getString(R.string.km);
        currencyUnit = resources_.getString(R.string.currency_name);
        inTheCityText = resources_.getString(R.string.in_the_city);
        orderLabel = resources_.getString(R.string.order_id);
        orderText = resources_.getString(R.string.order);
        costUnknownText = resources_.getString(R.string.by_counter);
        preorderLabel = resources_.getString(R.string.order_time);
        timeSuffix = resources_.getString(R.string.tomorrow_small);
        someOrderUpdatedText = resources_.getString(R.string.some_order_was_updated);
        unknownAddressesText = resources_.getString(R.string.unknown_addresses);
        connectionErrorText = resources_.getString(R.string.error_connecting_to_server);
        bookedMessage = resources_.getString(R.string.successful_booking);
        bookingFailedMessage = resources_.getString(R.string.unsuccessful_booking);
        cancelledMessage = resources_.getString(R.string.successful_cancellation);
        removedMessage = resources_.getString(R.string.remove_order_message);
        thisOrderUpdatedText = resources_.getString(R.string.this_order_was_updated);
        thisOrderDeletedText = resources_.getString(R.string.this_order_was_deleted);
        defaultTitle = resources_.getString(R.string.order_is_absent);
        backLabel = resources_.getString(R.string.back);
        wasCancelledText = resources_.getString(R.string.was_cancelled);
        okText = resources_.getString(R.string.ok);
        cancelText = resources_.getString(R.string.cancel);
        anotherOrderText = resources_.getString(R.string.you_have_unfinished_order);
        counterUnitText = resources_.getString(R.string.counter_tariff_title_suffix);
        counterLabel = resources_.getString(R.string.counter_tariff_title_prefix);
        noNavigatorText = resources_.getString(R.string.yandex_not_installed);
        geocodeFailedText = resources_.getString(R.string.error_address_geocoding);
        // notificationManager comes from the activity's system service, fetched again each time
        // onCreate runs.
        notificationManager = ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE));
        // Shared instances obtained through the activity context. The same
        // AppUdpConnector.getInstance call also sets connector below.
        connection = AppUdpConnector.getInstance(getActivity());
        messageNotifier = ContextNotificationHelper.getInstance(getActivity());
        locationTracker = AndroidLocationTracker.getInstance(getActivity());
        connectionService = AppServerConnection.getInstance(getActivity());
        counterTracker = AppTaxiCounter.getInstance(getActivity());
        cityConfig = AppEnvironment.getInstance(getActivity());
        orderCache = AppOrderManager.getInstance(getActivity());
        permissionHelper = PermissionCheckerFactory.getInstance(getActivity());
        settingsStore = AppPreferences.getInstance(getActivity());
        // arrivalTimeOptions is the one field in this list filled by a create call rather than a
        // getInstance call.
        arrivalTimeOptions = StepValueFactory.create(getActivity());
        connector = AppUdpConnector.getInstance(getActivity());
        popupBuilder = SingletonOrderPopupManager.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // notifyViewChanged runs after super.onViewCreated returns, so the base onViewCreated runs
        // before onViewChanged has bound the view fields; after a recreate those fields still hold
        // the nulls onDestroyView left.
        injectionHolder_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // When called from onViewCreated, finder is this fragment, so each lookup goes through
        // findViewById above and searches contentView_. A missing id yields null and the cast
        // still passes; an id bound to a view of another type fails here with ClassCastException.
        layoutCounterOn = ((TaxiRelativeLayout) finder.findViewById(R.id.counter_layout));
        layoutOrderDescription = ((TaxiRelativeLayout) finder.findViewById(R.id.orderDescription));
        layoutTimeChoosing = ((TaxiRelativeLayout) finder.findViewById(R.id.time_choosing_layout));
        layoutCancel = ((TaxiRelativeLayout) finder.findViewById(R.id.orderCancellation));
        layoutLanded = ((TaxiRelativeLayout) finder.findViewById(R.id.orderPassengerTrip));
        layoutConfirmed = ((TaxiRelativeLayout) finder.findViewById(R.id.orderDrivingToPassenger));
        layoutAcceptedPreorder = ((TaxiRelativeLayout) finder.findViewById(R.id.preorderBooking));
        layoutAccepted = ((TaxiRelativeLayout) finder.findViewById(R.id.orderBooking));
        layoutArrived = ((TaxiRelativeLayout) finder.findViewById(R.id.orderPassengerLanding));
        tvOrderId = ((TextView) finder.findViewById(R.id.orderIdTextView));
        listRoute = ((ListView) finder.findViewById(R.id.routeListView));
        tvPhone = ((TextView) finder.findViewById(R.id.phoneTextView));
        btnCancelBreakdown = ((TaxiButton) finder.findViewById(R.id.canceledBecauseOfBreaking));
        btnCancelOther = ((TaxiButton) finder.findViewById(R.id.canceledByOtherReason));
        btnCancelPolice = ((TaxiButton) finder.findViewById(R.id.canceledByPolice));
        btnCancelClientRefused = ((TaxiButton) finder.findViewById(R.id.canceledByUser));
        tvCounterInfo = ((TextView) finder.findViewById(R.id.tariffDescription));
        btnBackToOrder = ((TaxiButton) finder.findViewById(R.id.backToOrder));
        tvPrice = ((TextView) finder.findViewById(R.id.price_description));
        btnMain = ((TaxiButton) finder.findViewById(R.id.changeTripButton));
        btnLessThan5Minutes = ((TaxiButton) finder.findViewById(R.id.lessThen5Minutes));
        btnLessThan10Minutes = ((TaxiButton) finder.findViewById(R.id.lessThen10Minutes));
        btnMyTime = ((TaxiButton) finder.findViewById(R.id.myTime));
        btnOnPlace = ((TaxiButton) finder.findViewById(R.id.onPlace));
        btnStartTrip = ((TaxiButton) finder.findViewById(R.id.startTripDrivingToPassenger));
        progressBar = ((ProgressBar) finder.findViewById(R.id.progressBar));
        tvArrivedTime = ((TextView) finder.findViewById(R.id.waitingTime));
        tvTimer = ((TextView) finder.findViewById(R.id.timer_text_view));
        tvPreorderTime = ((TextView) finder.findViewById(R.id.preOrderTimeTextView));
        layoutCommission = ((RelativeLayout) finder.findViewById(R.id.orderPriceLayout));
        tvTotalCost = ((TextView) finder.findViewById(R.id.orderPriceTextView));
        tvCommission = ((TextView) finder.findViewById(R.id.orderCommissionTextView));
        listTimeOptions = ((ListView) finder.findViewById(R.id.choosingListView));
        btnChangeTariff = ((Button) finder.findViewById(R.id.changeTariff));
        btnCounterOn = ((Button) finder.findViewById(R.id.startCounter));
        tvCounterTotal = ((TextView) finder.findViewById(R.id.counterTextView));
        layoutCounter = ((RelativeLayout) finder.findViewById(R.id.counter_info));
        // divider1 and divider2 are stored as plain View, so no cast is applied to them.
        divider1 = finder.findViewById(R.id.divider1);
        tvCounterDistance = ((TextView) finder.findViewById(R.id.distanceDescription));
        tvCounterRouteLength = ((TextView) finder.findViewById(R.id.distanceTextView));
        tvCounterPrice = ((TextView) finder.findViewById(R.id.distancePrice));
        tvTimeDescription = ((TextView) finder.findViewById(R.id.timeDescription));
        tvCounterDuration = ((TextView) finder.findViewById(R.id.timeTextView));
        tvCounterWaiting = ((TextView) finder.findViewById(R.id.timePrice));
        divider2 = finder.findViewById(R.id.divider2);
        btnCancelInCounter = ((Button) finder.findViewById(R.id.cancelOrderInCounter));
        btnFinishInCounter = ((Button) finder.findViewById(R.id.finishTripInCounter));
        btnHideOrder = ((Button) finder.findViewById(R.id.hideOrder));
        // These nine views are held only in locals and reached only through their listeners, which
        // is why onDestroyView has nothing to clear for them.
        View preOrderOk = finder.findViewById(R.id.preOrderOk);
        View cancelOrder = finder.findViewById(R.id.cancelOrder);
        View cancelOrderUp = finder.findViewById(R.id.cancelOrderUp);
        View cancelOrderWhileWaiting = finder.findViewById(R.id.cancelOrderWhileWaiting);
        View orderCancel = finder.findViewById(R.id.orderCancel);
        View preorderCancel = finder.findViewById(R.id.preorderCancel);
        View startTripAfterLanding = finder.findViewById(R.id.startTripAfterLanding);
        View startCounter = finder.findViewById(R.id.start_counter);
        View logoOnTripScreen = finder.findViewById(R.id.logo_on_trip_screen);
        // A listener is attached only when the layout has that id; a layout without it leaves the
        // action unreachable instead of failing. Each anonymous listener ignores its view argument
        // and forwards to one base method.
        if (preOrderOk!= null) {
            preOrderOk.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // bookPreorder is not overridden in this class, so it runs directly on the
                    // main thread as part of the click.
                    bookPreorder();
                }

            }
            );
        }
        if (btnOnPlace != null) {
            btnOnPlace.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onPlaceClicked();
                }

            }
            );
        }
        // Four separate cancel views, cancelOrder, cancelOrderUp, cancelOrderWhileWaiting and the
        // counter's cancel button, each call their own base handler, so changing cancel behaviour
        // means checking all four.
        if (cancelOrder != null) {
            cancelOrder.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onCancelOrderClicked();
                }

            }
            );
        }
        if (cancelOrderUp != null) {
            cancelOrderUp.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onCancelOrderUpClicked();
                }

            }
            );
        }
        if (cancelOrderWhileWaiting != null) {
            cancelOrderWhileWaiting .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onCancelOrderWhileWaitingClicked();
                }

            }
            );
        }
        if (btnCancelInCounter != null) {
            btnCancelInCounter.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onCancelOrderInCounterClicked();
                }

            }
            );
        }
        if (btnMyTime != null) {
            btnMyTime.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // The three time buttons call three differently named base methods; of the
                    // time choices, only selectArrivalTime(minutes) is rerouted by this class.
                    setCustomTimeChoosing();
                }

            }
            );
        }
        if (btnLessThan10Minutes != null) {
            btnLessThan10Minutes.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    selectTimeLessThan10();
                }

            }
            );
        }
        if (orderCancel != null) {
            orderCancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onDeclineOrder();
                }

            }
            );
        }
        if (preorderCancel != null) {
            preorderCancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onDeclinePreorder();
                }

            }
            );
        }
        if (btnLessThan5Minutes != null) {
            btnLessThan5Minutes.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    selectLessThan5Min();
                }

            }
            );
        }
        if (tvPhone!= null) {
            tvPhone.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Setting a click listener also makes the phone TextView clickable, so tapping
                    // the number calls callClient.
                    callClient();
                }

            }
            );
        }
        if (btnMain!= null) {
            btnMain.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // btnMain, bound from the changeTripButton id, calls finishOrder.
                    finishOrder();
                }

            }
            );
        }
        if (startTripAfterLanding != null) {
            startTripAfterLanding .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    startTrip();
                }

            }
            );
        }
        if (btnBackToOrder!= null) {
            btnBackToOrder.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    reloadStatus();
                }

            }
            );
        }
        if (btnHideOrder != null) {
            btnHideOrder.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // The hideOrder button runs onCounterRefresh.
                    onCounterRefresh();
                }

            }
            );
        }
        if (btnFinishInCounter!= null) {
            btnFinishInCounter.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    finishCounterTrip();
                }

            }
            );
        }
        if (btnCounterOn != null) {
            btnCounterOn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    startCounter();
                }

            }
            );
        }
        // Two counter starts exist: btnCounterOn, bound from id startCounter, calls
        // startCounter(), while the local view with id start_counter calls onCounterOn(); the ids
        // differ only in case and underscore, so check which one a layout change touches.
        if (startCounter != null) {
            startCounter .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onCounterOn();
                }

            }
            );
        }
        if (btnCancelBreakdown != null) {
            btnCancelBreakdown.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Each of the four cancel-reason buttons calls its own no-argument base
                    // method.
                    cancelBreakdown();
                }

            }
            );
        }
        if (btnCancelOther!= null) {
            btnCancelOther.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    cancelOther();
                }

            }
            );
        }
        if (btnCancelPolice!= null) {
            btnCancelPolice.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    cancelPolice();
                }

            }
            );
        }
        if (btnCancelClientRefused!= null) {
            btnCancelClientRefused.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    cancelClientRefused();
                }

            }
            );
        }
        if (logoOnTripScreen != null) {
            // Only a long press on the logo reaches onSosPressed; a plain tap on it has no
            // listener here.
            logoOnTripScreen .setOnLongClickListener(new View.OnLongClickListener() {


                @Override
                public boolean onLongClick(View view) {
                    onSosPressed();
                    // Returning true marks the long press as consumed, so no click is delivered
                    // for the same touch.
                    return true;
                }

            }
            );
        }
    }

    /**
     * Each override in this group wraps the base call in a Runnable handed to UiThreadExecutor.runTask with a
     * delay argument of 0. Arguments are final because the anonymous class captures them.
     */
    @Override
    void startNavigationWithCoords(final GeoCodeResults geoCodeResults, final Intent intent) {
        {
            // The caller returns before the base method runs, and by then the fragment may have
            // been detached, which the guard inside the Runnable checks.
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        // getActivity() is read when the task runs, not when it was posted; if the
                        // fragment was detached in between, the call is dropped and its arguments
                        // are discarded.
                        if (getActivity()!= null) {
                            // The qualified TripFragment_.super is needed because inside the
                            // anonymous Runnable a bare super would refer to the Runnable class's
                            // own superclass, Object.
                            TripFragment_.super.startNavigationWithCoords(geoCodeResults, intent);
                        }
                    }
                }
            , 0);
        }
    }

    @Override
    void onBookingFailed(final Exception e) {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        if (getActivity()!= null) {
                            TripFragment_.super.onBookingFailed(e);
                        }
                    }
                }
            , 0);
        }
    }

    @Override
    void onPreorderFailed(final Exception e) {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        if (getActivity()!= null) {
                            TripFragment_.super.onPreorderFailed(e);
                        }
                    }
                }
            , 0);
        }
    }

    @Override
    void updateCountdown() {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        // The timers keep ticking while the pager has destroyed this page's view (as for
                        // updateArrivalTimer and updateCounterViews); such a tick does nothing.
                        if (getView()!= null) {
                            TripFragment_.super.updateCountdown();
                        }
                    }
                }
            , 0);
        }
    }

    @Override
    void updateArrivalTimer() {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        if (getView()!= null) {
                            // Like updateCountdown and updateCounterViews, this is guarded by
                            // getView() rather than getActivity(), so it is also skipped while the
                            // fragment is attached but has no view.
                            TripFragment_.super.updateArrivalTimer();
                        }
                    }
                }
            , 0);
        }
    }

    @Override
    void onOnPlaceResponse(final DummyResponse response) {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        if (getActivity()!= null) {
                            TripFragment_.super.onOnPlaceResponse(response);
                        }
                    }
                }
            , 0);
        }
    }

    @Override
    void markArrived() {
        // On the main thread the base method runs at once, inside the caller's stack; from any
        // other thread it is posted. Both paths skip it when getActivity() is null.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (getActivity()!= null) {
                TripFragment_.super.markArrived();
            }
        } else {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        if (getActivity()!= null) {
                            TripFragment_.super.markArrived();
                        }
                    }
                }
            , 0);
        }
    }

    @Override
    void selectArrivalTime(final int minutes) {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        if (getActivity()!= null) {
                            // minutes is captured when selectArrivalTime is called; the base work
                            // it starts runs later on the main thread.
                            TripFragment_.super.selectArrivalTime(minutes);
                        }
                    }
                }
            , 0);
        }
    }

    /**
     * Both the booking result and the minutes are captured together, so the base method
     * always sees a consistent pair.
     */
    @Override
    void onBookingResult(final BookingResult result, final int minutes) {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        if (getActivity()!= null) {
                            TripFragment_.super.onBookingResult(result, minutes);
                        }
                    }
                }
            , 0);
        }
    }

    @Override
    void onRejectResponse(final Order order, final DummyResponse response) {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        if (getActivity()!= null) {
                            // order and response are captured as references, so the base method
                            // sees those objects as they are when the task runs, not as they were
                            // when it was posted.
                            TripFragment_.super.onRejectResponse(order, response);
                        }
                    }
                }
            , 0);
        }
    }

    @Override
    void computeWaitingTime() {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        if (getActivity()!= null) {
                            // computeWaitingTime checks getActivity() rather than getView(), so a
                            // call between onDestroyView and the next onViewChanged runs with the
                            // view fields set to null.
                            TripFragment_.super.computeWaitingTime();
                        }
                    }
                }
            , 0);
        }
    }

    /**
     * Calls BackgroundExecutor.checkUiThread() first, then runs the base refresh on the caller's thread, but only
     * while the fragment has its view: the pager destroys it on pages out of reach, and onResume refreshes the new one.
     */
    @Override
    public void refresh() {
        // checkUiThread throws IllegalStateException when called off the main thread, so a
        // background caller fails here before the base refresh starts.
        BackgroundExecutor.checkUiThread();
        if (getView()!= null) {
            // refresh is not posted, so a caller on the main thread finds the refresh done when
            // the call returns.
            TripFragment_.super.refresh();
        }
    }

    @Override
    void updateCounterViews() {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        if (getView()!= null) {
                            TripFragment_.super.updateCounterViews();
                        }
                    }
                }
            , 0);
        }
    }

    @Override
    void onCounterOrderCreated(final CreateOrderResponse response) {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        if (getActivity()!= null) {
                            TripFragment_.super.onCounterOrderCreated(response);
                        }
                    }
                }
            , 0);
        }
    }

    @Override
    void onCancelResponse(final DummyResponse response) {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        if (getActivity()!= null) {
                            TripFragment_.super.onCancelResponse(response);
                        }
                    }
                }
            , 0);
        }
    }

    @Override
    void onFinishResponse(final DummyResponse response) {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        if (getActivity()!= null) {
                            TripFragment_.super.onFinishResponse(response);
                        }
                    }
                }
            , 0);
        }
    }

    @Override
    void onStartTripResponse(final DummyResponse response) {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        if (getActivity()!= null) {
                            TripFragment_.super.onStartTripResponse(response);
                        }
                    }
                }
            , 0);
        }
    }

    @Override
    void showToast(final String text) {
        {
            UiThreadExecutor.runTask(
                "", new Runnable() {


                    @Override
                    public void run() {
                        // This is the one override in the runTask group with no guard, so the base
                        // showToast runs whether or not the fragment still has an activity or
                        // view.
                        TripFragment_.super.showToast(text);
                    }
                }
            , 0);
        }
    }

    /**
     * Each override in this group passes the base call to BackgroundExecutor.execute wrapped in a
     * BackgroundExecutor.Task built with the same fixed arguments. None of them checks getActivity()
     * before calling the base method.
     */
    @Override
    void launchNavigation(final String navQuery, final Intent intent) {
        {
            // The base launchNavigation runs on an executor thread and this override returns at
            // once; view work from such a thread has to go back to the main thread, for example
            // through the runTask overrides above.
            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


                @Override
                public void execute() {
                    try {
                        TripFragment_.super.launchNavigation(navQuery, intent);
                    } catch (Throwable e) {
                        // Any Throwable from the base call is handed to the default uncaught
                        // exception handler together with the executor thread, so it takes the
                        // same path as an uncaught exception instead of ending inside the
                        // executor.
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
            );
        }
    }

    /**
     * minutes is captured when the call is made and passed unchanged to the base requestBooking.
     */
    @Override
    void requestBooking(final int minutes) {
        {
            // requestBooking and bookOrder both take minutes; requestBooking runs on an executor
            // thread, while bookOrder, further down, must be called on the main thread.
            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


                @Override
                public void execute() {
                    try {
                        TripFragment_.super.requestBooking(minutes);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
            );
        }
    }

    @Override
    void sendPreorderBooking() {
        {
            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


                @Override
                public void execute() {
                    try {
                        TripFragment_.super.sendPreorderBooking();
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
            );
        }
    }

    @Override
    void confirmOnPlace() {
        {
            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


                @Override
                public void execute() {
                    try {
                        TripFragment_.super.confirmOnPlace();
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
            );
        }
    }

    @Override
    void rejectOrder(final Order order) {
        {
            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


                @Override
                public void execute() {
                    try {
                        TripFragment_.super.rejectOrder(order);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
            );
        }
    }

    @Override
    void requestCounterOrder() {
        {
            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


                @Override
                public void execute() {
                    try {
                        TripFragment_.super.requestCounterOrder();
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
            );
        }
    }

    @Override
    void sendCancel(final CancelReason reason) {
        {
            // sendCancel(reason) runs on an executor thread, while cancelOrder(reason), further
            // down, must be called on the main thread; both take a CancelReason.
            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


                @Override
                public void execute() {
                    try {
                        TripFragment_.super.sendCancel(reason);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
            );
        }
    }

    /**
     * resultCost and orderId are primitives captured by value. Later updates to the counter
     * do not change what this task sends.
     */
    @Override
    void sendTripFinish(final double resultCost, final long orderId) {
        {
            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


                @Override
                public void execute() {
                    try {
                        TripFragment_.super.sendTripFinish(resultCost, orderId);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
            );
        }
    }

    @Override
    void sendStartTrip() {
        {
            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


                @Override
                public void execute() {
                    try {
                        TripFragment_.super.sendStartTrip();
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
            );
        }
    }

    @Override
    protected void sendSos() {
        {
            // sendSos is the one override in this group declared protected; its body follows the
            // same executor pattern as the other sends.
            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


                @Override
                public void execute() {
                    try {
                        TripFragment_.super.sendSos();
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
            );
        }
    }

    /**
     * Each override from here on calls BackgroundExecutor.checkUiThread() and then the base method directly on the
     * caller's thread. There is no hand-off and no activity check, so the caller must already be
     * on a thread where the base method is valid.
     */
    @Override
    void initStatusMap() {
        BackgroundExecutor.checkUiThread();
        // A call from an executor thread, such as from inside one of the background sends above,
        // throws in checkUiThread before initStatusMap starts.
        super.initStatusMap();
    }

    @Override
    void updateView() {
        BackgroundExecutor.checkUiThread();
        super.updateView();
    }

    @Override
    void refreshOrderDetails() {
        BackgroundExecutor.checkUiThread();
        super.refreshOrderDetails();
    }

    @Override
    void bookOrder(final int minutes) {
        BackgroundExecutor.checkUiThread();
        // bookOrder runs synchronously in the caller's stack on the main thread, with minutes
        // passed straight through.
        super.bookOrder(minutes);
    }

    @Override
    void setViewEnabled(final View button, final boolean enabled) {
        BackgroundExecutor.checkUiThread();
        // With no posting, the base setViewEnabled has applied the change by the time this call
        // returns.
        super.setViewEnabled(button, enabled);
    }

    @Override
    void startArrivalTimer() {
        BackgroundExecutor.checkUiThread();
        super.startArrivalTimer();
    }

    @Override
    void startCountdownTimer() {
        BackgroundExecutor.checkUiThread();
        super.startCountdownTimer();
    }

    @Override
    void goToTab(final int tabIndex) {
        BackgroundExecutor.checkUiThread();
        super.goToTab(tabIndex);
    }

    @Override
    void onPlaceButton() {
        BackgroundExecutor.checkUiThread();
        super.onPlaceButton();
    }

    @Override
    void startArrivedTimer() {
        BackgroundExecutor.checkUiThread();
        super.startArrivedTimer();
    }

    @Override
    void removeOrderFromCache(final Order order) {
        BackgroundExecutor.checkUiThread();
        // Because removeOrderFromCache throws off the main thread, the background sends cannot
        // call it directly; they would have to go through a posted path.
        super.removeOrderFromCache(order);
    }

    @Override
    void resetButtons() {
        BackgroundExecutor.checkUiThread();
        super.resetButtons();
    }

    @Override
    void rejectOrderAction() {
        BackgroundExecutor.checkUiThread();
        super.rejectOrderAction();
    }

    @Override
    void cancelOrderIntended() {
        BackgroundExecutor.checkUiThread();
        super.cancelOrderIntended();
    }

    @Override
    void disableButton(final Button button) {
        BackgroundExecutor.checkUiThread();
        super.disableButton(button);
    }

    @Override
    void resetCounter() {
        BackgroundExecutor.checkUiThread();
        super.resetCounter();
    }

    @Override
    void finishCounterOrder() {
        BackgroundExecutor.checkUiThread();
        super.finishCounterOrder();
    }

    @Override
    void resetOrderFragment() {
        BackgroundExecutor.checkUiThread();
        super.resetOrderFragment();
    }

    @Override
    void cancelTimers() {
        BackgroundExecutor.checkUiThread();
        super.cancelTimers();
    }

    @Override
    void clearCounter() {
        BackgroundExecutor.checkUiThread();
        super.clearCounter();
    }

    @Override
    void resetCounterViews() {
        BackgroundExecutor.checkUiThread();
        super.resetCounterViews();
    }

    @Override
    void disableControls() {
        BackgroundExecutor.checkUiThread();
        // disableControls and enableControls both throw off the main thread, so code on an
        // executor thread has to post through a main-thread path to change the controls.
        super.disableControls();
    }

    @Override
    void enableControls() {
        BackgroundExecutor.checkUiThread();
        super.enableControls();
    }

    @Override
    void finishTrip(final Order order) {
        BackgroundExecutor.checkUiThread();
        // finishTrip(order) runs on the main thread, while sendTripFinish, with its cost and order
        // id captured as primitives, runs on an executor thread.
        super.finishTrip(order);
    }

    @Override
    void cancelOrder(final CancelReason reason) {
        BackgroundExecutor.checkUiThread();
        // cancelOrder(reason) must be called on the main thread; sendCancel(reason), above, is the
        // method that runs off it.
        super.cancelOrder(reason);
    }

}
