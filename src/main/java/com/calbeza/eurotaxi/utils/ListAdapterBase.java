/*
 * Backs a RecyclerView with the protected items list: the count is the list's size, and each new
 * holder wraps a view the subclass makes. Subclasses fill items and bind rows themselves.
 */
package com.calbeza.eurotaxi.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items; subclasses make and bind the item views.
 */
public abstract class ListAdapterBase<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final List<T> items = new ArrayList<T>();

    protected abstract View createItemView(ViewGroup parent, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = createItemView(parent, viewType);
        // Set here over any params the subclass gave, so every row fills the parent's width and is
        // as tall as its content.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder<View>(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
