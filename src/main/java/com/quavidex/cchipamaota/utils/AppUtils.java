/*
 * Small helpers for the Bluetooth adapter, the app version text and hex dumps of bytes.
 */
package com.quavidex.cchipamaota.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    public static BluetoothAdapter getBleAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without the Bluetooth service yields null here, and isBluetoothOpen then
        // reports false.
        return manager == null ? null : manager.getAdapter();
    }

    public static boolean isBluetoothOpen(Context context) {
        BluetoothAdapter adapter = getBleAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /**
     * "V" + versionName, as the splash shows it; "" if the package can't be read.
     */
    public static String getVersion(Context context) {
        try {
            return "V" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String byteArrayToString(byte[] value) {
        // Delegates to OTAUtils, which writes each byte as lowercase unpadded hex followed by two
        // spaces, so {0x0A, 0xFF} becomes "a  ff  ".
        return OTAUtils.byteArrayToString(value);
    }
}
