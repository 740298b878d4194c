/*
 * Sets the Scada bold asset typeface from all three constructors through init, which goes through
 * FontLoader, so every button shares one Typeface loaded once per process.
 */
package com.calbeza.eurotaxi.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button: a plain Button drawn in the Scada bold font.
 */
public class TaxiButton extends Button {

    public TaxiButton(Context context) {
        super(context);
        init();
    }

    public TaxiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TaxiButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The font is set only at run time, not in the layout editor's preview.
        if (!isInEditMode())
            setTypeface(FontLoader.getTypeface("fonts/Scada-Bold.ttf", getContext()));
    }
}
