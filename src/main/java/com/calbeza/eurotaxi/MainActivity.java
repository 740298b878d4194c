package com.calbeza.eurotaxi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calbeza.eurotaxi.model.Order;

/**
 * The time chooser: shows one free order in an order fragment so the driver can book or reject
 * it. TimeChooserActivity_ fills orderId and preOrderOption from the intent.
 */
public class MainActivity extends Activity {

    static final String FRAGMENT_TAG = "order";

    long orderId;
    /**
     * The booking choice made before opening (popup buttons); the fragment applies it at once.
     * Null lets the driver choose here.
     */
    public PreOrderOption preOrderOption;
    /**
     * Set while a booking request runs: back presses are ignored until it is cleared.
     */
    public boolean backPressLocked = false;
    boolean resumed = false;
    boolean backPressPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Order order = AppOrderManager.getInstance(this).findOrderById(orderId);
        if (order == null) {
            finish();
            return;
        }
        showOrder(this, order);
    }

    /**
     * Hosts a TripFragment_ for the order, or keeps the retained one after a configuration change.
     * The order is set after the fragment's onCreate, which would take the service's current order.
     */
    static OrderFragment showOrder(Activity activity, Order order) {
        OrderFragment fragment = (OrderFragment) activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new TripFragment_();
            activity.getFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
            activity.getFragmentManager().executePendingTransactions();
            fragment.setOrder(order);
        }
        return fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (backPressPending) {
            backPressPending = false;
            onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (!backPressLocked)
            super.onBackPressed();
    }

    /**
     * Presses back after the current UI message (so a lock released right after the call no
     * longer holds it), or at the next onResume while the activity is in the background.
     */
    public void deferBackPress() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (resumed)
                    onBackPressed();
                else
                    backPressPending = true;
            }
        });
    }

    /**
     * Leaves the time chooser whatever the back-press lock says.
     */
    public void leaveTimeChooser() {
        finish();
    }
}
