/*
 * Keeps one process-wide OrderManager, created lazily and bound to the application context rather
 * than the caller's. During construction the AndroidAnnotations view notifier is cleared and then
 * restored, so creation runs outside any caller's view-binding scope.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppOrderManager extends OrderManager
{
    private Context context;
    
    private AppOrderManager(Context context) {
        this.context = context;
    }
    
    private static AppOrderManager instance;
    
    public static AppOrderManager getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new AppOrderManager(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(previousScope);
        }
        return instance;
    }
    
    private void initialize() {
    }
    
}
