/*
 * Creates each asset typeface once and hands the same Typeface object back on later calls with
 * that path, for the life of the process.
 */
package com.calbeza.eurotaxi.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the assets once and keeps them, keyed by asset path.
 */
public final class FontLoader {
    private static final Map<String, Typeface> cache = new HashMap<>();

    private FontLoader() {
    }

    /**
     * Synchronized, so two threads asking for a new path cannot both create and store a typeface
     * for it.
     */
    public static synchronized Typeface getTypeface(String assetPath, Context context) {
        Typeface typeface = cache.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
            cache.put(assetPath, typeface);
        }
        return typeface;
    }
}
