/*
 * The start command's runner (not one of the suite's tests): starts the app under Robolectric as
 * Android would, from the activity that the manifest's launcher intent resolves to, with the
 * stand-in speaker paired and the stand-in firmware server up; lets the splash run and prints
 * what the device list then shows.
 */
package com.quavidex.cchipamaota.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.quavidex.cchipamaota.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        FirmwareServerStandIn server = FirmwareServerStandIn.start(FirmwareServerStandIn.FIRMWARE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SpeakerStandIn.pair("Party Speaker 9A0B", "00:11:22:33:9A:0B", "S3266-12", "DSP-V1");

        Context app = RuntimeEnvironment.getApplication();
        Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        System.out.println(((TextView) splash.findViewById(R.id.tv_version)).getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        Activity list = launch(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView devices = list.findViewById(R.id.rv_devices);
        System.out.println("Device list (" + devices.getAdapter().getItemCount() + "):");
        for (int i = 0; i < devices.getChildCount(); i++) {
            System.out.println("  " + ((TextView) devices.getChildAt(i).findViewById(R.id.tv_content)).getText());
        }
        server.stop();
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
