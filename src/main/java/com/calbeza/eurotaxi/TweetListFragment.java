package com.calbeza.eurotaxi;

import android.app.Fragment;

/**
 * The optional news page of the main screen (added only when AppConfig.NO_VALUE is set).
 */
public abstract class TweetListFragment extends Fragment implements Refreshable {
}
