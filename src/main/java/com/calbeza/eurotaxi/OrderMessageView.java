/*
 * Row view for an order message, built on SpendingRowView. The constructor registers the view with
 * its own notifier and loads the white text and green sum colors; build then calls
 * onFinishInflate, which inflates the layout once and notifies the notifier, so onViewChanged
 * binds the time, comment, sum and profit text views. Those views stay null until that sequence
 * has run, so rows should be created through build.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.calbeza.taxi838.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderMessageView extends SpendingRowView implements OnViewChangedListener {

    private boolean alreadyInflated = false;
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public OrderMessageView(Context context, boolean header) {
        super(context, header);
        initColors();
    }

    /**
     * Calls onFinishInflate immediately because the view is created in code rather than inflated
     * from XML, so nothing else would bind its child views.
     */
    public static SpendingRowView build(Context context, boolean header) {
        OrderMessageView view = new OrderMessageView(context, header);
        view.onFinishInflate();
        return view;
    }

    @Override
    public void onFinishInflate() {
        // Guards against a second inflation if the framework calls this again after build.
        if (!alreadyInflated) {
            alreadyInflated = true;
            inflate(getContext(), R.layout.basic_order_message_view, this);
            // Lookups are delegated to this view, so ids resolve against the layout inflated just
            // above.
            notifier.notifyViewChanged(new HasViews() {
                public View findViewById(int id) {
                    return OrderMessageView.this.findViewById(id);
                }
            });
        }
        super.onFinishInflate();
    }

    // Registers this view with its own notifier while the colors are loaded.
    private void initColors() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        textColor = ContextCompat.getColor(getContext(), R.color.white);
        sumColor = ContextCompat.getColor(getContext(), R.color.green);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews views) {
        timeTextView = (TextView) views.findViewById(R.id.time);
        commentTextView = (TextView) views.findViewById(R.id.comment);
        sumTextView = (TextView) views.findViewById(R.id.sum);
        profitTextView = (TextView) views.findViewById(R.id.profit);
    }
}
