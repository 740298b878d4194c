package com.calbeza.eurotaxi;

import android.app.Activity;
import android.os.Bundle;

import com.calbeza.eurotaxi.model.Order;

/**
 * Shows one accepted order of the queue in an order fragment (on place, cancel), apart from the
 * trip tab. OrderDetailsActivity_ fills order from the intent.
 */
public class CounterActivity extends Activity {

    Order order;
    /**
     * Set by the fragment: true once this order has been handed over to the trip tab (arrived on
     * place), false while it is being marked here.
     */
    public boolean fromOrderFlow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (order == null) {
            finish();
            return;
        }
        MainActivity.showOrder(this, order);
    }
}
