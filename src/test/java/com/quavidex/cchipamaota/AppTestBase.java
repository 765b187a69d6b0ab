package com.quavidex.cchipamaota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quavidex.cchipamaota.activity.AmazonAlexaActivity;
import com.quavidex.cchipamaota.activity.ConnectDeviceActivity;
import com.quavidex.cchipamaota.manager.SppManager;
import com.quavidex.cchipamaota.standin.FirmwareServerStandIn;
import com.quavidex.cchipamaota.standin.SpeakerStandIn;
import com.quavidex.cchipamaota.utils.Constants;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import butterknife.internal.DebouncingOnClickListener;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Resets the state that outlives a test (EventBus, SppManager, Constants.dialog, ButterKnife's
 * click debouncing, the stand-ins)
 * and drives the app as its user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String ADDRESS = "00:11:22:33:9A:0B";
    protected Context app;
    private final List<ActivityController<?>> launched = new ArrayList<>();
    protected FirmwareServerStandIn server;

    @Before
    public void resetState() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(SppManager.class, "instance", null);
        Constants.dialog = null;
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        SpeakerStandIn.unpairAll();
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected void serve(File folder) throws Exception {
        server = FirmwareServerStandIn.start(folder);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, in real time, until the condition holds; fails after 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** The device list as the splash opens it. */
    protected ConnectDeviceActivity deviceList() {
        return launch(ConnectDeviceActivity.class, new Intent(app, ConnectDeviceActivity.class));
    }

    /** Taps the list's row for this address. */
    protected static void tap(ConnectDeviceActivity list, String address) throws InterruptedException {
        RecyclerView devices = list.findViewById(R.id.rv_devices);
        waitFor("the row of " + address, () -> row(devices, address) != null);
        row(devices, address).findViewById(R.id.rl_recycleview_item).performClick();
    }

    private static View row(RecyclerView devices, String address) {
        for (int i = 0; i < devices.getChildCount(); i++) {
            View child = devices.getChildAt(i);
            String name = ((TextView) child.findViewById(R.id.tv_content)).getText().toString();
            if (name.endsWith(address.substring(12).replace(":", ""))) {
                return child;
            }
        }
        return null;
    }

    /** Connects to the speaker from the device list and opens the assistant screen, as the app does. */
    protected AmazonAlexaActivity connect(SpeakerStandIn speaker) throws InterruptedException {
        ConnectDeviceActivity list = deviceList();
        tap(list, speaker.device.getAddress());
        Intent[] started = new Intent[1];
        waitFor("the assistant screen", () -> (started[0] = started(list, AmazonAlexaActivity.class)) != null);
        return launch(AmazonAlexaActivity.class, started[0]);
    }

    protected static SpeakerStandIn speaker3266() {
        return SpeakerStandIn.pair("Party Speaker 9A0B", ADDRESS, "S3266-12", "DSP-V1");
    }

    protected static SpeakerStandIn speaker3268() {
        return SpeakerStandIn.pair("Room Speaker 9A0B", ADDRESS, "WCP032-11_MCU_V3", "WCP032-7_DSP_V2\"x1");
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /** Destroys what the test launched, so that no OTA thread of it runs on. */
    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : launched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished, or its screen never came up whole
            }
        }
    }

    /** The dialog of this type that the screen shows, null if none. */
    protected static <T extends DialogFragment> T dialog(FragmentActivity screen, Class<T> type) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The text of the screen's TextView with this id. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The next intent that the activity started for this activity class, null if none. */
    protected static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
