/*
 * Feeds a ListView from a flat array that mixes String date headers with Order rows, choosing a
 * header layout or an OrderItemView for each position. The items array is held by reference and
 * replaced through setItems. The inflater must be set by initInflater from an Activity context
 * before any header is rendered.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbeza.eurotaxi.model.Order;
import com.calbeza.taxi838.R;

public class OrderQueueAdapter extends BaseAdapter {
    Context context;
    Object[] items;
    protected LayoutInflater inflater;
    boolean showPrice = true;

    public void initInflater() {
        // Throws ClassCastException unless the context is an Activity.
        inflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
    }

    public void setItems(Object[] items) {
        this.items = items;
    }

    public void setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
    }

    @Override
    public Object getItem(int i) {
        return items[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Types 0 and 1 match the cases in getView. Any other element type throws.
     */
    @Override
    public int getItemViewType(int i) {
        if (getItem(i) instanceof String) {
            return 0;
        } else if (getItem(i) instanceof Order) {
            return 1;
        } else {
            throw new IllegalStateException("Found object of the wrong type in the orderQueue. In position: " + i);
        }
    }

    @Override
    public int getViewTypeCount() {
        // This count must exceed every value getItemViewType returns, because ListView keeps
        // recycled views per type.
        return 3;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        Object item = getItem(i);
        switch (getItemViewType(i)) {
            case 0:
                TextView dateTextView;
                if (view == null) {
                    // Header views cache their TextView in the tag, so recycled headers skip the
                    // lookup.
                    view = inflater.inflate(R.layout.date_layout_in_order_queue, null, true);
                    dateTextView = (TextView) view.findViewById(R.id.mainTextView);
                    view.setTag(dateTextView);
                } else {
                    dateTextView = (TextView) view.getTag();
                }
                String date = (String) item;
                dateTextView.setText(date);
                break;
            case 1:
                OrderItemView orderItemView;
                // A recycled view is reused only if it is already an order row, and setOrder fully
                // refills it.
                if (view == null || !(view instanceof OrderItemView)) {
                    orderItemView = OrderItemViewInflated.create(context, false, false, showPrice);
                    view = orderItemView;
                } else {
                    orderItemView = (OrderItemView) view;
                }
                orderItemView.setOrder((Order) item);
                // Sets a minimum height of 60 dp, since densityDpi/160 is the dp scale factor. At
                // 320 dpi this is 120 pixels.
                view.setMinimumHeight((int) (context.getResources().getDisplayMetrics().densityDpi / 160f * 60f));
                break;
        }
        return view;
    }


}
