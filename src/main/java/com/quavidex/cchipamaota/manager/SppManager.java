/*
 * Keeps one RFCOMM link to a speaker for the whole app and lets other code send bytes over it.
 * connect opens the socket on a new thread and arms an 8-second timer on mHandler. On success it
 * cancels the timer, opens the streams and posts event 101 on EventBus; a failed attempt posts
 * event 7 instead. When the timer fires, disconnect clears the cached versions and device, posts
 * the disconnect event and closes the streams and socket. writeOTAIdentify and getInputStream need
 * the streams that a successful connect sets up.
 */
package com.quavidex.cchipamaota.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.quavidex.cchipamaota.AMAOTAApplication;
import com.quavidex.cchipamaota.bean.EventBusReportItem;
import com.quavidex.cchipamaota.utils.AppUtils;
import com.quavidex.cchipamaota.utils.Constants;
import com.quavidex.cchipamaota.utils.OTAUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class SppManager {

    private static final String TAG = SppManager.class.getSimpleName();
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile SppManager instance;

    private BluetoothDevice mDevice;
    private BluetoothSocket btSocket;
    /**
     * Volatile because the connect thread sets it while other threads read it through isConnected.
     */
    private volatile boolean connected;

    private BluetoothAdapter mBluetoothAdapter;
    private OutputStream outputStream;
    private InputStream inputStream;
    private byte[] mcuVersion;
    private byte[] dspVersion;
    /**
     * Created on whichever thread first calls getInstance, so that thread needs a Looper;
     * connectTimeout runs on it.
     */
    private Handler mHandler = new Handler();


    private SppManager() {
        mBluetoothAdapter = AppUtils.getBleAdapter(AMAOTAApplication.getInstance().getApplicationContext());
    }

    public static SppManager getInstance() {
        if (instance == null) {
            synchronized (SppManager.class) {
                if (instance == null) {
                    instance = new SppManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once when already connected. Otherwise the socket work runs off the calling
     * thread, and the outcome arrives only as an EventBus event, not as a return value.
     */
    public synchronized void connect(BluetoothDevice device) {
        if (connected)
            return;
        this.mDevice = device;
        new Thread(new Runnable() {
            @Override
            public void run() {

                BluetoothDevice target = mDevice;
                if (target == null)
                    return;

                // A failure here is only logged; the connect step below then runs only if btSocket
                // is non-null.
                try {
                    btSocket = target.createRfcommSocketToServiceRecord(
                            UUID.fromString("931C7E8A-540F-4686-B798-E8DF0A2AD9F7"));
                } catch (IOException e) {
                    Log.e(TAG, "Socket creation failed.", e);
                }

                //In order to improve the device binding speed, cancel all the device search first.
                mBluetoothAdapter.cancelDiscovery();

                try {
                    if (btSocket != null) {
                        //As soon as the SPP client socket initialization is complete, the connection with the server side
                        //socket is initiated
                        btSocket.connect();

                        // The flag and the streams are set only after btSocket.connect() returns,
                        // because that call blocks until the link is up or throws.
                        connected = true;
                        outputStream = btSocket.getOutputStream();
                        inputStream = btSocket.getInputStream();;
                        Log.e(TAG, "BT connection established, data transfer link open.");
                        // Cancels the 8-second timer so that a link that came up in time is not
                        // torn down.
                        mHandler.removeCallbacks(connectTimeout);
                        EventBus.getDefault().post(new EventBusReportItem(101, 0));
                    }
                } catch (IOException e) {
                    try {
                        Log.e(TAG, "Unable to close socket during connection failure", e);
                        if (btSocket != null)
                            btSocket.close();
                        // Event 7 reports the failed attempt. The timer is not cancelled on this
                        // path, so disconnect still runs when it fires.
                        EventBus.getDefault().post(new EventBusReportItem(7, 0));
                    } catch (IOException e2) {
                        Log.e(TAG, "Unable to close socket during connection failure", e2);
                    }
                }
            }
        }).start();
        mHandler.removeCallbacks(connectTimeout);
        // Removing the timer first keeps only one pending timer. After 8000 ms without success,
        // connectTimeout calls disconnect.
        mHandler.postDelayed(connectTimeout, 8000);
    }

    private Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            SppManager.getInstance().disconnect();
        }
    };

    /**
     * Write OTA request commands or requested data to the device
     */
    public boolean writeOTAIdentify(byte[] data) {
        logShow("writeOTAIdentify: " + OTAUtils.byteArrayToString(data));
        try {
            // outputStream is null until a first connect succeeds, so a write before that returns
            // false instead of throwing.
            if (outputStream != null) {
                logShow("writeOTAIdentify: " + OTAUtils.byteArrayToString(data) + "==========");
                outputStream.write(data);
                // True only means the bytes were handed to the stream, not that the device
                // answered.
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            logShow("writeOTAIdentify: " + e);
            return false;
        }
    }

    /**
     * State is cleared and EVENT_MSG_DISCONNECT is posted before anything is closed, so listeners
     * hear of the disconnect even when closing throws.
     */
    public synchronized void disconnect() {
        mcuVersion = null;
        dspVersion = null;
        mDevice = null;
        connected = false;
        EventBus.getDefault().post(new EventBusReportItem(Constants.EVENT_MSG_DISCONNECT, 0));
        if (btSocket != null) {

            try {
                // The streams are closed but keep their references. An IOException from any close
                // skips the remaining steps, leaving btSocket set.
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
                btSocket.close();
                btSocket = null;
                mDevice = null;
            } catch (IOException e) {
                logShow("disconnect>>>e: " + e);
            }
        }
    }

    public String getName() {
        // Returns an empty string rather than null when no device is set.
        if (mDevice != null)
            return mDevice.getName();
        return "";
    }

    public String getAddress() {
        if (mDevice != null)
            return mDevice.getAddress();
        return "";
    }

    public InputStream getInputStream() {
        // Null until the first successful connect; disconnect closes this stream but does not
        // clear the field.
        return inputStream;
    }

    public byte[] getMcuVersion() {
        return mcuVersion;
    }

    /**
     * Stored by other code and set back to null by disconnect, so the versions only describe the
     * current link.
     */
    public void setMcuVersion(byte[] mcuVersion) {
        this.mcuVersion = mcuVersion;
    }

    public byte[] getDspVersion() {
        return dspVersion;
    }

    public void setDspVersion(byte[] dspVersion) {
        this.dspVersion = dspVersion;
    }

    public BluetoothSocket getBtSocket() {
        return btSocket;
    }

    public boolean isConnected() {
        return connected;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    private void logShow (String info) {
        Log.e(TAG, info);
    }

}
