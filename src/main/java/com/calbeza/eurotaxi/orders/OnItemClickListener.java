package com.calbeza.eurotaxi.orders;

import android.view.View;

/**
 * Callback for a tapped list row, given the clicked view and the row's current adapter position.
 */
public interface OnItemClickListener {
    public void onItemClick(View view, int position);
}
