/*
 * List adapter for language names. getView reuses a recycled row when the list supplies one,
 * otherwise builds a fresh LanguageItemLayout, then writes the name for that position. setItems
 * and setContext must be called before the list asks for counts or views.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class LanguageListAdapter extends BaseAdapter {

    ArrayList<String> items;
    Context context;

    @Override
    public Object getItem(int position) {
        // Returns the same string as getItemText, so callers get the display name.
        return getItemText(position);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Throws if setItems was never called, since items starts as null.
        return items.size();
    }

    public String getItemText(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are only stable while the item list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        LanguageItemView view;

        // A recycled row is reused as is; otherwise a new row is built with the context set by
        // setContext.
        if (convertView == null) {
            view = LanguageItemLayout.build(context);
        } else {
            view = (LanguageItemView) convertView;
        }

        view.setText(getItemText(position));

        return view;
    }
}
