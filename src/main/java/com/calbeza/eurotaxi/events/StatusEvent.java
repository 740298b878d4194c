package com.calbeza.eurotaxi.events;

/**
 * Posted on the EventBus to switch the main screen to the tab with this index.
 */
public class StatusEvent {
    private final int tabIndex;

    public StatusEvent(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public int getTabIndex() {
        return tabIndex;
    }
}
