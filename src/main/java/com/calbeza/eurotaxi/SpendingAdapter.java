/*
 * Feeds an array of Spending entries to a list, one row per entry. setSpendings must run before
 * the list asks for the count, and context must be set before rows are built, as
 * ContextSpendingAdapter does.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calbeza.eurotaxi.model.Spending;

public class SpendingAdapter extends BaseAdapter {

    Context context;

    private Spending[] spendings;

    public SpendingAdapter() {  }

    public void setSpendings(Spending[] spendings) {
        this.spendings = spendings;
    }

    @Override
    public int getCount() {
        return spendings.length;
    }

    @Override
    public Object getItem(int position) {
        return getSpending(position);
    }

    public Spending getSpending(int position) {
        return spendings[position];
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids change meaning when a new array is set.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Spending item = getSpending(position);
        SpendingRowView view;
        // Only a recycled SpendingRowView is reused; any other view gets a fresh row.
        if (convertView instanceof SpendingRowView) {
            view = (SpendingRowView) convertView;
        }
        else {
            // The false flag builds a data row; the header row in SpendingHistoryActivity is built
            // with true.
            view = OrderMessageView.build(context, false);
        }

        view.setEntry(item);
        return view;
    }
}
