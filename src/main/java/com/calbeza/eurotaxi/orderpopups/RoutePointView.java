/*
 * Single route line in the order popup; setPointText loads the Scada font through FontLoader on
 * each call and needs pointText bound first, as InflatedRoutePointView.create does.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;

import com.calbeza.eurotaxi.utils.FontLoader;

import me.grantland.widget.AutofitTextView;

public class RoutePointView
		extends LinearLayout
{
	public AutofitTextView pointText;

	public RoutePointView (Context context) {
		super(context);
	}

	public void setPointText (String text) {
		final Typeface scadaRegular =
				FontLoader.getTypeface("fonts/Scada-Regular.ttf", getContext());

		pointText.setTypeface(scadaRegular);
		pointText.setText(text);
	}

}
