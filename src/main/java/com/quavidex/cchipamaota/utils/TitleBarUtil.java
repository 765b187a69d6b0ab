package com.quavidex.cchipamaota.utils;

import android.app.Activity;

import com.quavidex.cchipamaota.activity.BaseHomeActivity;

/**
 * Status bar set-up for a screen; the window logic itself lives in BaseHomeActivity.
 */
public class TitleBarUtil {

    public static void setTitleBar(Activity activity) {
        ((BaseHomeActivity) activity).setTranslucentTitleBar();
    }

    /**
     * @param dark true for dark status bar icons
     */
    public static void setTranslucentTitleBar(Activity activity, boolean dark) {
        BaseHomeActivity home = (BaseHomeActivity) activity;
        home.setTranslucentTitleBar();
        home.setDarkStatusIcon(dark);
    }

    public static int createStatusView(Activity activity) {
        return ((BaseHomeActivity) activity).createStatusView(activity);
    }
}
