package com.calbeza.eurotaxi;

import android.content.Context;

public final class ContextOrderQueueAdapter extends OrderQueueAdapter
{
    private Context context2;
    
    public static ContextOrderQueueAdapter create(Context context) {
        return new ContextOrderQueueAdapter(context);
    }
    
    /**
     * context has to be assigned before initInflater, which casts it to Activity, so create must
     * be given an Activity.
     */
    private ContextOrderQueueAdapter(Context context2) {
        this.context2 = context2;
        this.setUpContext();
    }
    
    private void setUpContext() {
        context = context2;
        initInflater();
    }
    
}
