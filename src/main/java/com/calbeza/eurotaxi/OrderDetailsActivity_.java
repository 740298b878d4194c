/*
 * Opens the counter screen for one order. An intent built with the order extra carries the Order
 * as a Parcelable, and onCreate copies it into the order field before CounterActivity.onCreate
 * checks it and shows it.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calbeza.eurotaxi.model.Order;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;

/**
 * Generated subclass of CounterActivity: injects the order extra before CounterActivity.onCreate
 * reads it.
 */
public final class OrderDetailsActivity_ extends CounterActivity {

    public static final String ORDER_EXTRA = "order";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        injectExtras_();
        super.onCreate(savedInstanceState);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Without the extra, order stays null and the base onCreate finishes the screen.
        if (extras_ != null && extras_.containsKey(ORDER_EXTRA)) {
            // The bundle needs Order's class loader to rebuild the parcelled Order.
            extras_.setClassLoader(Order.class.getClassLoader());
            order = extras_.getParcelable(ORDER_EXTRA);
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Keeps the order field in step with an intent that is replaced later.
        injectExtras_();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, OrderDetailsActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ order(Order order) {
            // The order is stored under ORDER_EXTRA, the same key injectExtras_ reads.
            return super.extra(ORDER_EXTRA, order);
        }
    }
}
