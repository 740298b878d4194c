/*
 * Concrete OrderItemView that loads order_item_view into itself and fills the parent's view fields
 * and labels. The constructor reads the string and colour resources while this instance's notifier
 * is installed, which registers the instance as its listener. create then calls onFinishInflate,
 * which inflates once and notifies the listener through this view's findViewById. As a result,
 * onViewChanged fills the fields before any setOrder call.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbeza.taxi838.R;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import android.support.v4.content.ContextCompat;

public final class OrderItemViewInflated extends OrderItemView implements
        OnViewChangedListener {
    /**
     * Stops onFinishInflate from inflating the layout a second time if it is called again.
     */
    private boolean isFinishedInflating = false;;
    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();

    /**
     * Use this factory rather than the constructor alone: without onFinishInflate the view fields
     * stay null and setOrder would fail.
     */
    public static OrderItemView create(Context context, boolean compact, boolean showDateFlag, boolean showPrice) {
        OrderItemViewInflated view = new OrderItemViewInflated(context, compact, showDateFlag, showPrice);
        view.onFinishInflate();
        return view;
    }

    public OrderItemViewInflated(Context context, boolean compact, boolean showDateFlag, boolean showPrice) {
        super(context, compact, showDateFlag, showPrice);
        initialize();
    }

    @Override
    public void onFinishInflate() {
        if (!isFinishedInflating) {
            isFinishedInflating = true;
            inflate(getContext(), R.layout.order_item_view, this);
            // View.findViewById is final and generic, so it cannot implement HasViews itself.
            viewHelper.notifyViewChanged(this::findViewById);
        }
        super.onFinishInflate();
    }

    private void initialize() {
        // Swaps in this view's notifier so registerOnViewChangedListener attaches to it. The
        // caller's notifier is restored afterwards, so registrations do not land in another
        // component's scope.
        OnViewChangedNotifier previousViewHelper = OnViewChangedNotifier.replaceNotifier(viewHelper);
        Resources localResources = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.counterLabel = localResources.getString(R.string.counter_small);
        this.tomorrowLabel = localResources.getString(R.string.tomorrow_brackets);
        this.defaultBackground = ContextCompat.getColor(this.getContext(), R.color.order_item_background_color);
        OnViewChangedNotifier.replaceNotifier(previousViewHelper);
    }

    @Override
    public void onViewChanged(HasViews views) {
        sosTextView = (TextView) views.findViewById(R.id.sosTextView);
        timeTextView = (TextView) views.findViewById(R.id.timeTextView);
        routeContainer = (LinearLayout) views.findViewById(R.id.orderLinearLayout);
        backgroundLayout = (RelativeLayout) views.findViewById(R.id.orderRelativeLayout);
        priceTextView = (TextView) views.findViewById(R.id.priceTextView);
        tipTextView = (TextView) views.findViewById(R.id.tipTextView);
    }
}
