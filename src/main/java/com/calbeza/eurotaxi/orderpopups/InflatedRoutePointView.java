/*
 * Builds a route-point row in code: create calls onFinishInflate directly, which inflates the row
 * layout into this view and hands its views to onViewChanged to bind pointText. pointText is
 * therefore set only after create returns, not after the bare constructor.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.content.Context;

import com.calbeza.taxi838.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import me.grantland.widget.AutofitTextView;

public final class InflatedRoutePointView
		extends RoutePointView
		implements OnViewChangedListener
{

	private boolean inflated = false;
	private final OnViewChangedNotifier injector = new OnViewChangedNotifier();


	public InflatedRoutePointView (Context context) {
		super(context);
		initInjector();
	}

	public static RoutePointView create (Context context) {
		InflatedRoutePointView instance = new InflatedRoutePointView(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate () {
		// The flag keeps repeated calls from inflating the layout a second time.
		if (!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.single_route_pont_in_popup_layout, this);
			injector.notifyViewChanged(new HasViews() {
				public android.view.View findViewById (int id) {
					return InflatedRoutePointView.this.findViewById(id);
				}
			});
		}
		super.onFinishInflate();
	}

	private void initInjector () {
		// Swapping notifiers makes the static registration attach to this view's own notifier; the
		// previous one is restored afterwards.
		OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(injector);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousScope);
	}

	@Override
	public void onViewChanged (HasViews hasViews) {
		this.pointText = (AutofitTextView) hasViews.findViewById(com.calbeza.taxi838.R.id.pointDescription);
	}
}
