/*
 * Builds an OrderQueueAdapter for a given context. The constructor copies that context into the
 * inherited field and then fetches the layout inflater, which requires the context to be an
 * Activity.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

public final class ContextOrderQueueAdapter extends OrderQueueAdapter
{
    private Context rootContext;
    
    public static ContextOrderQueueAdapter create(Context context) {
        return new ContextOrderQueueAdapter(context);
    }
    
    private ContextOrderQueueAdapter(Context context) {
        this.rootContext = context;
        this.setUpContext();
    }
    
    private void setUpContext() {
        context = rootContext;
        initInflater();
    }
    
}
