/*
 * Shows short and long toasts from a string or a string resource through the application instance,
 * so callers need a thread with a looper, normally the main thread.
 */
package com.quavidex.cchipamaota.utils;

import android.widget.Toast;

import com.quavidex.cchipamaota.AMAOTAApplication;

/**
 * Toasts through the application context, so callers need no activity.
 */
public class ToastUI {

    public static void showShort(int resId) {
        // The resource overloads resolve the text and then reuse the string ones.
        showShort(AMAOTAApplication.getInstance().getString(resId));
    }

    public static void showShort(String text) {
        Toast.makeText(AMAOTAApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(int resId) {
        showLong(AMAOTAApplication.getInstance().getString(resId));
    }

    public static void showLong(String text) {
        Toast.makeText(AMAOTAApplication.getInstance(), text, Toast.LENGTH_LONG).show();
    }
}
