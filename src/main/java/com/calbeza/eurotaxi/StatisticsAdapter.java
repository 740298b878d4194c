/*
 * Feeds a ListView with one StatisticsRowView per StatisticsEntry. getView reuses a recycled row
 * when it already is a StatisticsRowView, otherwise it creates a non-header row, and then fills
 * the row from the entry at that position.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calbeza.eurotaxi.model.StatisticsEntry;

/**
 * Row adapter over the statistics entries; setEntries must be called before the list uses it.
 */
public class StatisticsAdapter extends BaseAdapter {

    final Context context;
    private StatisticsEntry[] entries;

    public StatisticsAdapter(Context context) {
        this.context = context;
    }

    public void setEntries(StatisticsEntry[] entries) {
        this.entries = entries;
    }

    @Override
    public int getCount() {
        // Throws NullPointerException if setEntries has not been called yet; an empty array gives
        // an empty list.
        return entries.length;
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    public StatisticsEntry getEntry(int position) {
        return entries[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the position, so they change when setEntries supplies a reordered array.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StatisticsRowView view = convertView instanceof StatisticsRowView
                ? (StatisticsRowView) convertView : StatisticsRowViewInflated.create(context, false);
        view.setEntry(getEntry(position));
        return view;
    }
}
