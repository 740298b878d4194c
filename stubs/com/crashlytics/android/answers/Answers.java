// Stand-in for Answers (com.crashlytics.android.answers.Answers), which is not served: events go to the log only.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logLogin(LoginEvent event) {
        Log.d("Answers", "login success=" + event.success);
    }

    public void logPurchase(PurchaseEvent event) {
        Log.d("Answers", "purchase " + event.itemType + " success=" + event.success);
    }
}
