/*
 * Builds a StatisticsRowView in code. The constructor resolves the two text colours and registers
 * for view-change notification. create then calls onFinishInflate, which inflates
 * statistics_row_view into the row once and binds the five text views. Rows must be obtained
 * through create, because the plain constructor leaves the text views null until onFinishInflate
 * runs.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.calbeza.taxi838.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass: builds the statistics row in code and inflates statistics_row_view into it.
 */
public final class StatisticsRowViewInflated extends StatisticsRowView implements OnViewChangedListener {

    /**
     * Guards against inflating the layout twice if onFinishInflate is called again.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public StatisticsRowViewInflated(Context context, boolean header) {
        super(context, header);
        init_();
    }

    public static StatisticsRowView create(Context context, boolean header) {
        StatisticsRowViewInflated instance = new StatisticsRowViewInflated(context, header);
        // Called by hand because a view built in code never gets onFinishInflate from an inflater.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.statistics_row_view, this);
            onViewChangedNotifier_.notifyViewChanged(this::findViewById);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The notifier is swapped only around registration, so this row registers with its own
        // notifier and not with whichever screen is being set up.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        textColor = ContextCompat.getColor(getContext(), R.color.white);
        sumColor = ContextCompat.getColor(getContext(), R.color.green);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        dateTextView = (TextView) hasViews.findViewById(R.id.statisticsDate);
        ordersTextView = (TextView) hasViews.findViewById(R.id.statisticsOrders);
        sumTextView = (TextView) hasViews.findViewById(R.id.statisticsSum);
        commissionTextView = (TextView) hasViews.findViewById(R.id.statisticsCommission);
        profitTextView = (TextView) hasViews.findViewById(R.id.statisticsProfit);
    }
}
