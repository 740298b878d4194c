/*
 * Passes each level straight to the matching android.util.Log call with the tag and message
 * unchanged. log goes to verbose, warning to warn, and logException to error, so those pairs give
 * the same output under different names.
 */
package com.calbeza.eurotaxi.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log with an optional throwable on every level.
 */
public final class Logger {

    /**
     * No instances; every method is static.
     */
    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable e) {
        Log.d(tag, message, e);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message, Throwable e) {
        Log.i(tag, message, e);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable e) {
        Log.w(tag, message, e);
    }

    /**
     * Same as warn; both names reach Log.w.
     */
    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void warning(String tag, String message, Throwable e) {
        warn(tag, message, e);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    /**
     * Verbose level, below debug.
     */
    public static void log(String tag, String message) {
        Log.v(tag, message);
    }

    public static void log(String tag, String message, Throwable e) {
        Log.v(tag, message, e);
    }

    /**
     * Identical to error with a throwable; only the name differs.
     */
    public static void logException(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
