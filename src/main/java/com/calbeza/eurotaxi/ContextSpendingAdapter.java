/*
 * Wraps SpendingAdapter with a factory that copies the given context into the adapter's context
 * field, which getView uses to build new rows.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

public final class ContextSpendingAdapter extends SpendingAdapter {

    public static ContextSpendingAdapter create(Context context) {
        return new ContextSpendingAdapter(context);
    }

    private Context rootContext;

    private ContextSpendingAdapter(Context context) {
        rootContext = context;
        init();
    }

    private void init() {
        this.context = rootContext;
    }

}
