/*
 * Extends RelativeLayout so that setEnabled also applies the same state to its descendants,
 * walking nested view groups recursively.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose enabled state reaches every view inside it, so disabling a status
 * layout also disables its buttons.
 */
public class TaxiRelativeLayout extends RelativeLayout {

    public TaxiRelativeLayout(Context context) {
        super(context);
    }

    public TaxiRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaxiRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The layout's own state is set first, then its descendants'; children added later are not
        // touched.
        setChildrenEnabled(this, enabled);
    }

    private static void setChildrenEnabled(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setEnabled(enabled);
            // Recursion stops at a nested TaxiRelativeLayout, which is still enabled or disabled
            // here and then cascades through its own setEnabled override, so its subtree is not
            // walked twice.
            if (child instanceof ViewGroup && !(child instanceof TaxiRelativeLayout))
                setChildrenEnabled((ViewGroup) child, enabled);
        }
    }
}
