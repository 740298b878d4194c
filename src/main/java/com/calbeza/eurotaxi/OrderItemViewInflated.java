package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbeza.taxi838.R;

/**
 * Builds the order row from code and inflates order_item_view into itself.
 */
public final class OrderItemViewInflated extends OrderItemView implements
        org.a.a.c.a_2, org.a.a.c.b_2 {
    private boolean isFinishedInflating = false;;
    private final org.a.a.c.c_2 viewHelper = new org.a.a.c.c_2();

    public static OrderItemView create(Context context, boolean compact, boolean showDateFlag, boolean showPrice) {
        OrderItemViewInflated view = new OrderItemViewInflated(context, compact, showDateFlag, showPrice);
        // Called by hand because the view is not created from XML, so the framework would not call
        // it.
        view.onFinishInflate();
        return view;
    }

    public OrderItemViewInflated(Context context, boolean compact, boolean showDateFlag, boolean showPrice) {
        super(context, compact, showDateFlag, showPrice);
        initialize();
    }

    @Override
    public void onFinishInflate() {
        // The flag makes sure the layout is inflated and bound only once, even if onFinishInflate
        // is called again.
        if (!isFinishedInflating) {
            isFinishedInflating = true;
            inflate(getContext(), R.layout.order_item_view, this);
            viewHelper.a((org.a.a.c.a_2) this);
        }
        super.onFinishInflate();
    }

    /**
     * Runs in the constructor, before any views exist, so only strings and colours are loaded
     * here.
     */
    private void initialize() {
        org.a.a.c.c_2 previousViewHelper = org.a.a.c.c_2.a(viewHelper);
        Resources localResources = getContext().getResources();
        org.a.a.c.c_2.a((org.a.a.c.b_2) this);
        this.counterLabel = localResources.getString(R.string.counter_small);
        this.tomorrowLabel = localResources.getString(R.string.tomorrow_brackets);
        this.defaultBackground = android.support.v4.b.a_2.c(this.getContext(), R.color.order_item_background_color);
        org.a.a.c.c_2.a(previousViewHelper);
    }

    @Override
    public void a(org.a.a.c.a_2 views) {
        sosTextView = (TextView) views.findViewById(R.id.sosTextView);
        timeTextView = (TextView) views.findViewById(R.id.timeTextView);
        routeContainer = (LinearLayout) views.findViewById(R.id.orderLinearLayout);
        backgroundLayout = (RelativeLayout) views.findViewById(R.id.orderRelativeLayout);
        priceTextView = (TextView) views.findViewById(R.id.priceTextView);
        tipTextView = (TextView) views.findViewById(R.id.tipTextView);
    }
}
