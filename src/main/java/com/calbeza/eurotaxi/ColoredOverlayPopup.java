/*
 * Creates overlay popups after loading the two button colours from resources and attaching the
 * shared permission checker, which show dereferences.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.calbeza.taxi838.R;

public final class ColoredOverlayPopup extends OverlayPopup {

    public static ColoredOverlayPopup create(Context context) {
        return new ColoredOverlayPopup(context);
    }

    private Context rootContext;

    private ColoredOverlayPopup(Context context) {
        super(context);
        rootContext = context;
        init();
    }

    /**
     * The colours are static fields of OverlayPopup, so each creation rewrites them for every
     * popup instance.
     */
    private void init() {
        lightBlueColor = ContextCompat.getColor(rootContext, R.color.light_blue);
        orangeColor = ContextCompat.getColor(rootContext, R.color.orange);
        permissionHelper = PermissionCheckerFactory.getInstance(rootContext);
    }

}
