/*
 * Shows one statistics row in five text views. setHeader writes the column titles in the plain
 * text colour, and setEntry formats one entry's count and amounts, with the amounts in the sum
 * colour. Both go through show, so the text views must be bound before either is called.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.model.StatisticsEntry;
import com.calbeza.taxi838.R;

/**
 * One row of the statistics: date, number of orders, sum, commission and profit. The text views
 * and colours are set by StatisticsRowViewInflated; the header row takes the column titles.
 */
public class StatisticsRowView extends LinearLayout {

    TextView dateTextView;
    TextView ordersTextView;
    TextView sumTextView;
    TextView commissionTextView;
    TextView profitTextView;
    /**
     * This colour is used for the date and order-count columns of every row, and for all columns
     * of the header.
     */
    int textColor;
    int sumColor;

    public StatisticsRowView(Context context, boolean header) {
        super(context);
        // Header rows and data rows get different background colours, chosen once at construction.
        setBackgroundColor(ContextCompat.getColor(context, header ? R.color.order_item_background_color : R.color.layout_background_color));
    }

    public void setHeader(String date, String orders, String sum, String commission, String profit) {
        show(date, orders, sum, commission, profit, textColor);
    }

    public void setEntry(StatisticsEntry entry) {
        // Amounts go through SpendingRowView.format and the count through String.valueOf; a null
        // entry or a null entry date throws NullPointerException.
        show(entry.date.getShortDateForDisplay(), String.valueOf(entry.ordersCount), SpendingRowView.format(entry.sum),
                SpendingRowView.format(entry.commission), SpendingRowView.format(entry.profit), sumColor);
    }

    private void show(String date, String orders, String sum, String commission, String profit, int amountColor) {
        dateTextView.setText(date);
        ordersTextView.setText(orders);
        sumTextView.setText(sum);
        commissionTextView.setText(commission);
        profitTextView.setText(profit);
        dateTextView.setTextColor(textColor);
        ordersTextView.setTextColor(textColor);
        sumTextView.setTextColor(amountColor);
        commissionTextView.setTextColor(amountColor);
        profitTextView.setTextColor(amountColor);
    }
}
