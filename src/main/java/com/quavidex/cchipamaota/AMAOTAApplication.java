/*
 * Keeps the process-wide Application object in a static field once onCreate runs, so other code
 * can fetch it through getInstance.
 */
package com.quavidex.cchipamaota;

import android.app.Application;
import android.util.Log;

public class AMAOTAApplication extends Application {

    private static AMAOTAApplication mInstance;

    public static synchronized AMAOTAApplication getInstance() {
        return mInstance;
    }

    private static final String TAG = AMAOTAApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        logShow("onCreate");
        // getInstance returns null until this assignment has run.
        mInstance = this;
    }

    private void logShow(String msg) {
        Log.e(TAG, msg);
    }

}
