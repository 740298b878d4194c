/*
 * Order subclass that only holds a Context. getInstance_ makes a new object on each call, rebind
 * swaps the context, and init_ does nothing.
 */
package com.calbeza.eurotaxi.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Order_
    extends Order
{

    private Context context_;

    private Order_(Context context) {
        context_ = context;
        init_();
    }

    public static Order_ getInstance_(Context context) {
        return new Order_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
