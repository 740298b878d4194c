// Stand-in for Answers' PurchaseEvent (com.crashlytics.android.answers.PurchaseEvent), which is not served.
package com.crashlytics.android.answers;

public class PurchaseEvent {
    boolean success;
    String itemType;

    public PurchaseEvent putItemType(String itemType) {
        this.itemType = itemType;
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
