/*
 * Shows the order list in a RecyclerView and keeps it current through EventBus events for added,
 * removed and updated orders, subscribed between onViewCreated and onDestroyView. Tapping a row
 * opens the time chooser for that order. Swiping a row right asks the server to book it, and a
 * non-null reply removes the order from the store and cancels its notification.
 * OrderListFragmentBinder fills the fields: services in onCreate, then views after onViewCreated,
 * after which it calls setUpRecyclerView. The UdpConnector listener methods shown here have empty
 * bodies.
 */
package com.calbeza.eurotaxi.orders;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calbeza.eurotaxi.EurotaxiApplication;
import com.calbeza.eurotaxi.OrderManager;
import com.calbeza.eurotaxi.Preferences;
import com.calbeza.eurotaxi.Refreshable;
import com.calbeza.eurotaxi.TimeChooserActivity_;
import com.calbeza.eurotaxi.connector.ServerConnection;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.events.orderevents.OrderAddedEvent;
import com.calbeza.eurotaxi.events.orderevents.OrderRemovedEvent;
import com.calbeza.eurotaxi.events.orderevents.OrderUpdateEvent;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxi838.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class OrderListFragment extends Fragment implements UdpConnector.MessageListener, Refreshable {

    /**
     * Also used as the prefix of the ".lifecycle" debug tag.
     */
    public final static String TAG = OrderListFragment.class.getCanonicalName();

    /**
     * Non-null only while a view exists: the binder sets these after onViewCreated and clears them
     * in onDestroyView.
     */
    RecyclerView recyclerView;

    ProgressBar progressBar;

    OrderListAdapter adapter;

    OrderManager orderStore;

    ServerConnection serverConnection;

    NotificationManager notificationManager;
    UdpConnector udpConnector;

    LinearLayoutManager layoutManager;

    Preferences preferences;

    String inTheCityText;
    String acceptedMessage;
    String unavailableMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG + ".lifecycle", "onCreateView");
        return inflater.inflate(R.layout.order_processing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(TAG + ".lifecycle", "onViewCreated");
        // udpConnector was set in the binder's onCreate. recyclerView is still null here,
        // because the binder injects views only after this returns.
        udpConnector.addListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug(TAG + ".lifecycle", "onDestroyView");
        // Undoes both registrations from onViewCreated; the binder nulls recyclerView right after
        // this returns, so events must stop first.
        udpConnector.removeListener(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG + ".lifecycle", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG + ".lifecycle", "onPause");
    }

    /**
     * Called by the binder once the views are injected, and again for every recreated view, so it
     * builds a new layout manager each time. adapter and preferences are already set in onCreate.
     */
    void setUpRecyclerView() {
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // One preference value sets the duration of both the add and the remove animation.
        recyclerView.getItemAnimator().setAddDuration(preferences.getOrderAnimationDurationMs());
        recyclerView.getItemAnimator().setRemoveDuration(preferences.getOrderAnimationDurationMs());

        adapter.setClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // With animations enabled, a click counts only while recyclerView.isAnimating() is false.
                // With them disabled, every click counts.
                if ( !preferences.isOnOrderClickDelayEnabled() || !recyclerView.isAnimating() ) {
                    // A row that is no longer bound gives position -1, so getOrder returns null
                    // and openOrder ignores it.
                    Order selectedOrder = adapter.getOrder(position);
                    openOrder(selectedOrder);
                }
            }
        });
        // Orders added or removed while the view was gone sent no event here, so the list starts again from the store.
        adapter.reload();
        recyclerView.setAdapter(adapter);

        setupSwipeToDismiss();
    }

    void setupSwipeToDismiss() {
        // swipe to the right books the order
        android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback swipeToDismissCallback = new android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback(0, android.support.v7.widget.helper.ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Uses the row's current position; if it is -1, getOrder returns null and
                // bookOrder logs instead of booking.
                Order order = adapter.getOrder(viewHolder.getAdapterPosition());
                bookOrder(order);
            }
        };
        android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(swipeToDismissCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }


    /**
     * Does nothing for null or SOS orders. The activity is started from the application context,
     * which on Android needs FLAG_ACTIVITY_NEW_TASK.
     */
    public void openOrder(Order order) {
        // logic for open order activity
        if (order != null && !order.isSos) {
            Logger.debug(TAG, "Order was selected. Order route = " + order.route);

            hideProgress();
            TimeChooserActivity_.intent(EurotaxiApplication.getInstance())
                    .orderId(order.orderId)
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .start();
        }
    }

    /**
     * serverApi.bookOrder returns its response directly, so the binder runs this method on a
     * background thread and posts onOrderBooked back to the UI thread.
     */
    void bookOrder(Order order) {
        if (order != null) {
            DummyResponse response = serverConnection.serverApi.bookOrder(order.orderId);
            onOrderBooked(order, response);
        }
        else {
            Logger.debug(TAG, "Order already booked");
        }
    }

    /**
     * This method never removes the row itself; rows leave the adapter only in
     * onEvent(OrderRemovedEvent).
     */
    public void onOrderBooked(Order order, DummyResponse response) {
        // A null response leaves the order in the store, and its swiped row is bound again, so it comes back.
        if (response != null) {
            adapter.orderStore.removeOrder(order);
            // The notification id is the orderId cast to int.
            notificationManager.cancel((int) order.orderId);
        } else if (adapter.indexOf(order) != -1) {
            adapter.notifyItemChanged(adapter.indexOf(order));
        }
    }

    @Override
    public void refresh() {
    }

    /**
     * The list is disabled while progress shows and enabled again here.
     */
    public void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
        recyclerView.setEnabled(true);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setEnabled(false);
    }

    @Override
    public void onNewOrder(NewOrderMessage message) {
    }

    @Override
    public void onOrderUpdate(UpdateOrderMessage message) {
    }

    @Override
    public void onOrderRemoval(RemoveOrderMessage message) {
    }

    @Override
    public void onBookingSuccess(JSONObject jsonMessage) {
    }

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage message) {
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

    /**
     * Scrolls only when the list is showing its very first row flush with the top. Example: first
     * visible position 0 with top 0 leads to scrollToPosition(0), so the order just inserted there
     * comes into view. First visible position 3 leaves the user's place unchanged.
     */
    void scrollToTopIfAtTop() {
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        View firstVisibleItem = layoutManager.findViewByPosition(firstVisibleItemPosition);
        if (firstVisibleItemPosition == 0 && firstVisibleItem.getTop() == 0) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, where adapter changes and notify calls must
     * happen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderAddedEvent event) {
        adapter.insertOrderAtTop(event.getOrder());
        scrollToTopIfAtTop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderRemovedEvent event) {
        // removeOrder and replaceOrder find the row by the event order's orderId.
        adapter.removeOrder(event.getOrder());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderUpdateEvent event) {
        adapter.replaceOrder(event.getOrder());
    }
}
