/*
 * RecyclerView adapter that holds orders newest-received first. reload fills the list from an
 * OrderManager, and after that it is changed one item at a time by insert, remove and replace
 * calls, each sending its matching notify call. Each row is an OrderItemView inflated with host,
 * and row taps go to clickListener. orderId identifies an order everywhere: it is the item id and
 * the key indexOf matches on.
 */
package com.calbeza.eurotaxi.orders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.calbeza.eurotaxi.MainActivity2;
import com.calbeza.eurotaxi.OrderManager;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.OrderItemView;
import com.calbeza.eurotaxi.OrderItemViewInflated;
import com.calbeza.eurotaxi.utils.ItemViewHolder;
import com.calbeza.eurotaxi.utils.ListAdapterBase;

import java.util.ArrayList;
import java.util.Collections;

class OrderListAdapter extends ListAdapterBase<Order> {

    /**
     * Passed to every inflated row view; stays null unless a subclass sets it.
     */
    MainActivity2 host;

    OrderManager orderStore;

    OnItemClickListener clickListener;

    @Override
    protected View createItemView(ViewGroup parent, int viewtype) {
        return createOrderView(parent, viewtype);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemViewHolder<OrderItemView> holder = (ItemViewHolder) viewHolder;
        bindOrderView(holder, position);
    }

    /**
     * Copies the store's orders into a new list before sorting, so the store's own collection
     * keeps its order. Clearing items first makes a repeat call replace the contents instead of
     * appending. No notify call is sent, so callers must do that or set the adapter afterwards.
     */
    void reload() {
        items.clear();
        ArrayList<Order> orders = new ArrayList();
        orders.addAll(orderStore.getOrders());
        Collections.sort(orders, Order.Comparators.RECEIVE_TIME_DESC);
        items.addAll(orders);
    }

    void setClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).orderId;
    }

    protected OrderItemView createOrderView(ViewGroup parent, int viewtype) {
        return OrderItemViewInflated.create(host, false, true, true);
    }

    public void bindOrderView(final ItemViewHolder<OrderItemView> holder, int position) {
        OrderItemView itemView = holder.getItemView();
        Order order = items.get(position);

        itemView.setOrder(order);
        // Each bind sets a new listener, replacing the one left from the order this recycled view
        // showed before.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position comes from holder.getAdapterPosition() when clicked, not from the bind-time
                    // position argument.
                    clickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Returns null for any position outside the list, including -1, which getAdapterPosition gives
     * for a row that is no longer bound.
     */
    Order getOrder(int position) {
        Order order = null;
        if (position >= 0 && position < items.size()) {
            order = items.get(position);
        }
        return order;
    }

    /**
     * Matches on orderId, not equals, so an updated copy of an order still finds the older
     * object's row; returns -1 when no row matches.
     */
    int indexOf(Order order) {
        int i;
        for (i = 0; i < items.size(); i++) {
            Order curr = items.get(i);
            if (curr.orderId == order.orderId) {
                return i;
            }
        }
        return -1;
    }

    void insertOrderAtTop(Order order) {
        // Adds at index 0 without re-sorting the list.
        items.add(0, order);
        notifyItemInserted(0);
    }

    void removeOrder(Order order) {
        int index = indexOf(order);
        items.remove(index);
        notifyItemRemoved(index);
    }

    void replaceOrder(Order order) {
        int index = indexOf(order);
        // The new object goes back at the same index, so the row keeps its place and is only
        // rebound.
        items.remove(index);
        items.add(index, order);
        notifyItemChanged(index);
    }
}
