/*
 * Drives the device list through Bluetooth being off, listing, connecting and permission denial.
 * Each test starts from the state AppTestBase resets and runs the main looper by hand. Real sleeps
 * are used where the connection work runs on other threads. The timed tests check when the failure
 * toast appears against the looper clock taken at the tap.
 */
package com.quavidex.cchipamaota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quavidex.cchipamaota.AppTestBase;
import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.manager.SppManager;
import com.quavidex.cchipamaota.standin.SpeakerStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ConnectDeviceActivityTest extends AppTestBase {

    @Test
    public void bluetoothOffAsksOpenRequestsEnableThenScans() {
        // With the adapter off, the list first starts OpenBleActivity instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConnectDeviceActivity list = deviceList();
        Intent ask = started(list, OpenBleActivity.class);

        OpenBleActivity prompt = launch(OpenBleActivity.class, new Intent(ask));
        prompt.findViewById(R.id.tv_open).performClick();
        // Tapping open ends the prompt with result code 17, which the list then receives as if it
        // were returned.
        assertEquals(17, shadowOf(prompt).getResultCode());
        shadowOf(list).receiveResult(ask, 17, null);
        // That result makes the list ask the system to enable Bluetooth.
        Intent enable = shadowOf(list).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(list).receiveResult(enable, Activity.RESULT_OK, null);
        // Once enabling succeeds, the list starts discovery and stays open.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertFalse(list.isFinishing());
    }

    @Test
    public void bluetoothOffCancelOrBackClosesTheList() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConnectDeviceActivity list = deviceList();
        Intent ask = started(list, OpenBleActivity.class);
        OpenBleActivity prompt = launch(OpenBleActivity.class, new Intent(ask));
        prompt.findViewById(R.id.tv_cancel).performClick();
        // Cancel and the back key both end the prompt with 18.
        assertEquals(18, shadowOf(prompt).getResultCode());
        OpenBleActivity backed = launch(OpenBleActivity.class, new Intent(ask));
        backed.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(18, shadowOf(backed).getResultCode());

        shadowOf(list).receiveResult(ask, 18, null);
        // Receiving 18 closes the list.
        assertTrue(list.isFinishing());
    }

    @Test
    public void listShowsBondedAndDiscoveredSpeakersOnce() throws Exception {
        speaker3266();
        ConnectDeviceActivity list = deviceList();
        RecyclerView devices = list.findViewById(R.id.rv_devices);
        // The paired speaker is listed before any discovery, and the empty-list text is hidden.
        assertEquals(1, devices.getAdapter().getItemCount());
        assertEquals(View.GONE, list.findViewById(R.id.tv_none).getVisibility());

        BluetoothDevice found = SpeakerStandIn.discoverable("Kitchen Speaker 7C7C", "00:11:22:33:7C:7C");
        BluetoothDevice nameless = SpeakerStandIn.discoverable("", "00:11:22:33:44:44");
        for (BluetoothDevice device : new BluetoothDevice[]{found, found, nameless}) {
            list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            idle(10);
        }
        // Three found broadcasts, one of them repeated and one without a name, add only one row to
        // the paired one.
        assertEquals(2, devices.getAdapter().getItemCount());
    }

    @Test
    public void tapConnectsHandshakesAndOpensTheAssistant() throws Exception {
        AmazonAlexaActivity assistant = connect(speaker3266());
        assertTrue(SppManager.getInstance().isConnected());
        // The handshake has read both version strings the speaker reports.
        assertEquals("S3266-12", new String(SppManager.getInstance().getMcuVersion()));
        assertEquals("DSP-V1", new String(SppManager.getInstance().getDspVersion()));
        assertFalse(assistant.isFinishing());
    }

    @Test
    public void wrongKeySpeakerEndsInTheTimeoutToastOnly() throws Exception {
        SpeakerStandIn speaker = speaker3266();
        // The speaker fails the key check, so the connection never completes.
        speaker.genuine = false;
        ConnectDeviceActivity list = deviceList();
        tap(list, ADDRESS);
        long tapped = SystemClock.uptimeMillis();
        waitFor("the key check", () -> speaker.keyChecked);
        // Gives the background exchange real time to finish before the looper clock is advanced.
        Thread.sleep(200);
        // Advances the looper to 7900 ms after the tap; by then neither the assistant screen nor
        // any toast may appear.
        idle(7900 - (SystemClock.uptimeMillis() - tapped));
        assertNull(started(list, AmazonAlexaActivity.class));
        assertEquals(0, ShadowToast.shownToastCount());
        idle(200);
        // 200 ms later exactly one toast, the connection failure text, has been shown, so the
        // timeout fires between 7.9 and 8.1 s after the tap.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(list.getString(R.string.tip_connect_spp_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheListDuringTheHandshakeOpensNothing() throws Exception {
        SpeakerStandIn speaker = speaker3266();
        ActivityController<ConnectDeviceActivity> controller = Robolectric.buildActivity(ConnectDeviceActivity.class).setup();
        tap(controller.get(), ADDRESS);
        waitFor("the key check", () -> speaker.keyChecked);
        // The list is destroyed after the key check but before the handshake ends.
        controller.pause().stop().destroy();
        Thread.sleep(200);
        idle(10);
        // Real sleeps around a short looper run let late replies arrive, and the destroyed list
        // must still start nothing.
        Thread.sleep(300);
        assertNull(started(controller.get(), AmazonAlexaActivity.class));
    }

    @Test
    public void failedConnectionToastsAndSecondTapWhileConnectingToasts() throws Exception {
        // The speaker cannot be reached, so the connection attempt fails.
        speaker3266().reachable = false;
        ConnectDeviceActivity list = deviceList();
        tap(list, ADDRESS);
        RecyclerView devices = list.findViewById(R.id.rv_devices);
        // A second tap while the first attempt runs only shows the connecting toast.
        devices.getChildAt(0).findViewById(R.id.rl_recycleview_item).performClick();
        assertEquals(list.getString(R.string.connecting), ShadowToast.getTextOfLatestToast());
        waitFor("the fail toast", () -> list.getString(R.string.tip_connect_spp_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SppManager.getInstance().isConnected());
    }

    @Test
    public void deniedPermissionsToastOnce() {
        ConnectDeviceActivity list = deviceList();
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        // The fourth permission requested is fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[3]);
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // Denying every permission shows exactly one toast, with the denial text.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(list.getString(R.string.permissions_deniy), ShadowToast.getTextOfLatestToast());
    }
}
