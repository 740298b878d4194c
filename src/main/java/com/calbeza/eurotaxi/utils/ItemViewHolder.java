package com.calbeza.eurotaxi.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView holder for one item view of a known type.
 */
public class ItemViewHolder<V extends View> extends RecyclerView.ViewHolder {
    private final V view;

    public ItemViewHolder(V itemView) {
        super(itemView);
        view = itemView;
    }

    public V getItemView() {
        return view;
    }
}
