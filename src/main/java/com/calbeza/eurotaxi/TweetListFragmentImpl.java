package com.calbeza.eurotaxi;

/**
 * The news page: it has nothing to load, so refresh does nothing.
 */
public class TweetListFragmentImpl extends TweetListFragment {
    @Override
    public void refresh() {
    }
}
