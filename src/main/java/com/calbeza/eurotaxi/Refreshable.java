package com.calbeza.eurotaxi;

/**
 * A tab page that reloads what it shows when its tab is selected.
 */
public interface Refreshable {
    void refresh();
}
