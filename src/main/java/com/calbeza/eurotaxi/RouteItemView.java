/*
 * Shows one route point: its description in a loaded font and, if pinVisible, a start or
 * destination pin. descriptionView and pinView are bound by RouteItemViewFactory after inflation,
 * so setPoint works only on views built there.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.utils.FontLoader;
import com.calbeza.taxi838.R;

public class RouteItemView extends LinearLayout {

    boolean pinVisible;

    Context context;

    public RouteItemView(Context context, boolean pinVisible) {
        super(context);
        this.context = context;
        this.pinVisible = pinVisible;
    }

    boolean isStart;

    TextView descriptionView;

    ImageView pinView;

    public void setPoint(String description, boolean isStartPoint) {
        isStart = isStartPoint;
        descriptionView.setText(description);
        // The typeface is looked up on each call, including when a recycled row is rebound.
        descriptionView.setTypeface(FontLoader.getTypeface("fonts/Scada-Regular.ttf", context));
        // pinVisible is fixed at construction, so a view built without it hides the pin for every
        // point it shows.
        if(pinVisible) {
            pinView.setVisibility(VISIBLE);
            if (isStartPoint)
                pinView.setImageResource(R.drawable.start_point_icon);
            else
                pinView.setImageResource(R.drawable.destination_point_icon);
        }
        else
            pinView.setVisibility(GONE);
    }

}
