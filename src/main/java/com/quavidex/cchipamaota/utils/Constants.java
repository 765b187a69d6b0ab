/*
 * Holds shared values: EventBus event codes, server addresses for update files, intent keys
 * prefixed with the app package name, message and activity request codes, and one app-wide
 * progress dialog. PACKAGE is computed from AMAOTAApplication.getInstance() when the class loads,
 * so the application must exist before Constants is first touched. showDialog and dismiss share
 * the static dialog field. Its dismiss listener resets that field, so the next showDialog builds a
 * fresh dialog for the context passed then.
 */
package com.quavidex.cchipamaota.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quavidex.cchipamaota.AMAOTAApplication;
import com.quavidex.cchipamaota.R;

public class Constants {

    /**
     * Posted by SppManager.disconnect with 0 as its second value.
     */
    public static final int EVENT_MSG_DISCONNECT = 102;

    /**
     *ota process result identifier
     */
    public static final int EVENT_MSG_CHECK_INVALID = 10001;
    public static final int EVENT_MSG_CHECK_PASS = 10003;

    public static final String URL  = "https://ota.vendor.example:8443/AMA_OTA/";
    /**
     * Update descriptors fetched for the 3266 and 3268 device types, both under the URL base
     * above.
     */
    public static final String URL_GET_3266  = "https://ota.vendor.example:8443/AMA_OTA/update.json";
    public static final String URL_GET_3268  = "https://ota.vendor.example:8443/AMA_OTA/update3268.json";

    public static final String PACKAGE = AMAOTAApplication.getInstance().getPackageName();
    public static final String INTENT_TOAST = PACKAGE + ".intent.toast";
    public static final String INTENT_DEVICE_TYPE = PACKAGE + ".device.type";
    public static final String INTENT_ROM_VERSION = PACKAGE + ".rom.version";
    public static final String INTENT_DEVICE_AREA = PACKAGE + ".device.area";


    public static final String INTENT_ONLINE_FILE = PACKAGE + ".online_file";
    public static final String INTENT_ONLINE_FILE_LENGTH = PACKAGE + ".online_file_length";
    public static final String INTENT_3268_BOTH = PACKAGE + ".3268_both";

    public static final int RecvVersInfoIndex = 1001;
    public static final int RecvCanOTAMessageIndex = 1002;
    public static final int RecvUpdateBlockLengthIndex = 1003;
    public static final int RecvResendDataBlockIndex = 1004;
    public static final int SPPPassRecvData = 1005;


    public static final int RESULTCODE_FILE = 15;
    //File selection page requestCode
    public static final int REQUESTCODE_FILE = 16;

    public static final int RESULTCODE_OPEN_BLE = 17;
    public static final int RESULTCODE_CLOSE_BLE = 18;
    public static final int REQUESTCODE_OPEN_BLE = 19;

    public static final String EXTRA_FILENAME = "ti.android.ble.devicemonitor.FILENAME";

    /**
     * Static, so every caller shares one dialog, and it holds the context it was built with until
     * it is dismissed.
     */
    public static ProgressDialog dialog;

    public static void showDialog(Context context) {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
        }
        // A dialog that is already showing is left alone, so repeated calls do not reset its
        // message or stack dialogs.
        if (dialog.isShowing()) {
            return;
        }
        dialog.setMessage(context.getString(R.string.download_data));
        dialog.show();
        // Clearing the field on dismiss is what lets the next call create a dialog for a new
        // context.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Constants.dialog = null;
            }
        });
    }

    public static void dismiss() {
        // Does nothing when no dialog exists; otherwise the listener above then sets the field to
        // null.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
