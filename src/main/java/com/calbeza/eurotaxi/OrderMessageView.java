package com.calbeza.eurotaxi;

import android.content.Context;
import android.widget.TextView;

import com.calbeza.taxi838.R;

/**
 * A spending row built in code. build() inflates it at once instead of waiting for a layout
 * inflater.
 */
public final class OrderMessageView extends SpendingRowView implements org.a.a.c.a_2, org.a.a.c.b_2 {

    private boolean alreadyInflated = false;
    private final org.a.a.c.c_2 notifier = new org.a.a.c.c_2();

    public OrderMessageView(Context context, boolean setColorsLikeOdd) {
        super(context, setColorsLikeOdd);
        initColors();
    }

    public static SpendingRowView build(Context context, boolean evenNumberRow) {
        OrderMessageView order = new OrderMessageView(context, evenNumberRow);
        // This is called by hand because no XML inflation happens here. Without it the text fields
        // stay unset.
        order.onFinishInflate();
        return order;
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps the layout from being inflated twice if the framework also calls this
        // method.
        if (!alreadyInflated) {
            alreadyInflated = true;
            inflate(getContext(), R.layout.basic_order_message_view, this);
            notifier.a((org.a.a.c.a_2) this);
        }
        super.onFinishInflate();
    }

    // Registers this view with its own notifier while the colors are loaded.
    private void initColors() {
        org.a.a.c.c_2 previousNotifier = org.a.a.c.c_2.a(notifier);
        org.a.a.c.c_2.a((org.a.a.c.b_2) this);
        textColor = android.support.v4.b.a_2.c(getContext(), R.color.white);
        sumColor = android.support.v4.b.a_2.c(getContext(), R.color.green);
        org.a.a.c.c_2.a(previousNotifier);
    }

    /**
     * Fills the row fields by id. Each id must exist in basic_order_message_view.
     */
    @Override
    public void a(org.a.a.c.a_2 views) {
        timeTextView = (TextView) views.findViewById(R.id.time);
        commentTextView = (TextView) views.findViewById(R.id.comment);
        sumTextView = (TextView) views.findViewById(R.id.sum);
        profitTextView = (TextView) views.findViewById(R.id.profit);
    }
}
