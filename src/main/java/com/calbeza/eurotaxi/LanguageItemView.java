/*
 * Base row for the language list: a relative layout whose text is set through setText once
 * textView is bound.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LanguageItemView extends RelativeLayout {

    /**
     * Assigned by LanguageItemLayout after inflation.
     */
    TextView textView;

    public LanguageItemView(Context context) {
        super(context);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
