/*
 * Builds RouteItemView instances in code and binds their child views. The constructor registers
 * the view with its own notifier; create then calls onFinishInflate, which inflates the row layout
 * into the view and fires that notifier, so onViewChanged fills in descriptionView and pinView
 * before setPoint is used.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbeza.taxi838.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RouteItemViewFactory extends RouteItemView implements OnViewChangedListener {

    public static RouteItemView create(Context context, boolean pinVisible) {
        RouteItemViewFactory viewGroup = new RouteItemViewFactory(context, pinVisible);
        // Called by hand because the view is built in code rather than from XML, so the framework
        // would not call it.
        viewGroup.onFinishInflate();
        return viewGroup;
    }

    private boolean inflated = false;

    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    public RouteItemViewFactory(Context context, boolean pinVisible) {
        super(context, pinVisible);
        this.setupNotifier();
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps a second call from inflating the layout again and duplicating the
        // children.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.single_route_point_layout, this);
            viewNotifier.notifyViewChanged(this::findViewById);
        }
        super.onFinishInflate();
    }

    private void setupNotifier() {
        // Registration goes to whichever notifier is current, so this one is swapped in briefly
        // and the previous one restored.
        OnViewChangedNotifier current = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(current);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        descriptionView = (TextView) hasViews.findViewById(R.id.pointDescription);
        pinView = (ImageView) hasViews.findViewById(R.id.pin);
    }
}
