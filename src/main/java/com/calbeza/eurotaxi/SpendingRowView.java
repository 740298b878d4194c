/*
 * Draws one row of a spendings table. The constructor picks the row background from the header
 * flag, and setHeader or setEntry fill the four columns through show. show colours the time and
 * comment with textColor and the amounts with the colour each caller passes.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.model.Spending;
import com.calbeza.taxi838.R;

import java.util.Locale;

/**
 * One row of a day's spendings: time, comment, sum and profit. The text views and colours are set
 * by the generated subclass (OrderMessageView); the header row takes the column titles.
 */
public class SpendingRowView extends LinearLayout {

    TextView timeTextView;
    TextView commentTextView;
    TextView sumTextView;
    TextView profitTextView;
    int textColor;
    int sumColor;

    public SpendingRowView(Context context, boolean header) {
        super(context);
        // Header rows and entry rows get different background colours.
        setBackgroundColor(ContextCompat.getColor(context, header ? R.color.order_item_background_color : R.color.layout_background_color));
    }

    public void setHeader(String time, String comment, String sum, String profit) {
        // The header uses textColor for all four columns, while entries use sumColor for the sum
        // and the profit.
        show(time, comment, sum, profit, textColor);
    }

    public void setEntry(Spending spending) {
        show(spending.time, spending.comment, format(spending.sum), format(spending.profit), sumColor);
    }

    static String format(double amount) {
        // Always two decimals with a dot, whatever the device locale: for example 1234.5 becomes
        // "1234.50" and 3.456 becomes "3.46".
        return String.format(Locale.US, "%.2f", amount);
    }

    /**
     * The four text views and the colours must be assigned before this runs.
     */
    private void show(String time, String comment, String sum, String profit, int amountColor) {
        timeTextView.setText(time);
        commentTextView.setText(comment);
        sumTextView.setText(sum);
        profitTextView.setText(profit);
        timeTextView.setTextColor(textColor);
        commentTextView.setTextColor(textColor);
        sumTextView.setTextColor(amountColor);
        profitTextView.setTextColor(amountColor);
    }
}
