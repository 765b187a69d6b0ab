/*
 * Starts the app from whatever activity the manifest's launcher intent resolves to, rather than
 * naming the splash class. Checks that the splash shows the version, then opens the device list
 * after a fixed delay and finishes.
 */
package com.quavidex.cchipamaota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.quavidex.cchipamaota.AMAOTAApplication;
import com.quavidex.cchipamaota.AppTestBase;
import com.quavidex.cchipamaota.R;

import org.junit.Test;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void launcherShowsVersionThenOpensDeviceList() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> type = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        Activity splash = launch(type, launcher);

        assertTrue(app instanceof AMAOTAApplication);
        assertEquals("V1.0", text(splash, R.id.tv_version));
        // Nothing has started at 1400 ms, but ConnectDeviceActivity has by 1500 ms, so the delay
        // lies above 1400 ms and at most 1500 ms.
        idle(1400);
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        idle(100);
        assertEquals(ConnectDeviceActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
