/*
 * Builds an OrderListAdapter tied to the app's order store and, when the context is a
 * MainActivity2, to that activity as host. It then fills the list once from the store. Instances
 * come only from create, because the constructor is private.
 */
package com.calbeza.eurotaxi.orders;

import android.content.Context;
import android.util.Log;

import com.calbeza.eurotaxi.AppOrderManager;
import com.calbeza.eurotaxi.MainActivity2;

public final class InjectedOrderListAdapter
    extends OrderListAdapter {

    private Context context;

    private InjectedOrderListAdapter(Context context) {
        this.context = context;
        initAdapter();
    }

    public static InjectedOrderListAdapter create(Context context) {
        return new InjectedOrderListAdapter(context);
    }

    private void initAdapter() {
        orderStore = AppOrderManager.getInstance(context);

        // Any other context leaves host null and only logs a warning, yet createOrderView still
        // passes host on to each row view.
        if (context instanceof MainActivity2) {
            host = ((MainActivity2) context);
        } else {
            Log.w("OrderListRVAdapter_", (new StringBuilder()).append("Due to Context class ").append(context.getClass().getSimpleName()).append(", the @RootContext MainActivity won't be populated").toString());
        }

        // reload reads orderStore, so it must run after that field is assigned above.
        reload();
    }
}
