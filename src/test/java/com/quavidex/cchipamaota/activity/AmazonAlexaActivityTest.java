/*
 * Checks the assistant screen reached through connect(). Its get-started button opens the
 * assistant app when that app is installed, or its store page otherwise. Its skip button opens the
 * update screen that fits the speaker's kind, or only closes the screen when no speaker is
 * connected.
 */
package com.quavidex.cchipamaota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.quavidex.cchipamaota.AppTestBase;
import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.manager.SppManager;

import org.junit.Test;

public class AmazonAlexaActivityTest extends AppTestBase {
    private static final String ALEXA = "com.amazon.dee.app";

    @Test
    public void getStartedLaunchesInstalledAlexaAndDisconnects() throws Exception {
        // Registers a launcher activity for the package, so the package manager reports the
        // assistant app as installed.
        ComponentName alexa = new ComponentName(ALEXA, ALEXA + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(alexa);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(alexa, launcher);
        AmazonAlexaActivity assistant = connect(speaker3266());

        assistant.findViewById(R.id.btn_get_start).performClick();
        assertEquals(ALEXA, shadowOf(assistant).getNextStartedActivity().getComponent().getPackageName());
        // Starting the app also drops the SPP connection.
        assertFalse(SppManager.getInstance().isConnected());
    }

    @Test
    public void getStartedWithoutAlexaOpensItsStorePage() throws Exception {
        AmazonAlexaActivity assistant = connect(speaker3266());
        assistant.findViewById(R.id.btn_get_start).performClick();
        Intent store = shadowOf(assistant).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Without the app, the screen opens a view intent whose data ends with the package id.
        assertTrue(store.getDataString().endsWith("id=" + ALEXA));
    }

    @Test
    public void skipOpensTheUpdateScreenOfTheSpeakersKind() throws Exception {
        AmazonAlexaActivity assistant = connect(speaker3266());
        assistant.findViewById(R.id.btn_skip).performClick();
        assertNotNull(started(assistant, UpgradeActivity.class));
        assertTrue(assistant.isFinishing());

        // Clears the shared state between the two halves, so the second connect starts fresh with
        // the other speaker.
        resetState();
        assistant = connect(speaker3268());
        assistant.findViewById(R.id.btn_skip).performClick();
        assertNotNull(started(assistant, Info3268Activity.class));
    }

    @Test
    public void skipWhenDisconnectedClosesAndBackDisconnects() throws Exception {
        AmazonAlexaActivity assistant = connect(speaker3266());
        assistant.onBackPressed();
        assertFalse(SppManager.getInstance().isConnected());
        assertTrue(assistant.isFinishing());

        // A fresh screen with no connection left after back was pressed, so skip closes it without
        // starting anything.
        AmazonAlexaActivity again = launch(AmazonAlexaActivity.class, new Intent(app, AmazonAlexaActivity.class));
        again.findViewById(R.id.btn_skip).performClick();
        assertTrue(again.isFinishing());
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }
}
