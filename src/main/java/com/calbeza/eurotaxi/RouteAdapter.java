/*
 * Adapts an array of route point names to rows, marking the first as the start and appending the
 * suffix to its text. Rows come from RouteItemViewFactory with the pin shown and are reused when
 * the list passes a recycled view.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calbeza.taxi838.R;

public class RouteAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] points;
    private final String suffix;

    public RouteAdapter(Context context, String[] points, String suffix) {
        // Null points become an empty array both here and in the field, so the list shows no rows.
        super(context, R.layout.single_route_point_layout, points != null ? points : new String[]{});
        this.context = context;
        this.points = points != null ? points : new String[]{};
        this.suffix = suffix != null ? suffix : "";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RouteItemView view;
        if(convertView == null)
            view = RouteItemViewFactory.create(context, true);
        else
            view = (RouteItemView) convertView;
        String pointName = points[position];
        // suffix is never null after the constructor, so the first row always gets a space: with
        // an empty suffix "Square" becomes "Square ".
        if(position == 0 && suffix != null)
            pointName += " " + suffix;
        view.setPoint(pointName, position == 0);
        return view;
    }

}
