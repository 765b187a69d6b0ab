/*
 * Shows a start screen that either hands off to an external app or checks the connected SPP device
 * before moving on to an upgrade or info screen. The check is driven by EventBus events. Event 101
 * sends a handshake command and starts a reader thread. The thread answers the device's challenge
 * and posts EVENT_MSG_CHECK_PASS on the closing reply, while a 5-second handler timer otherwise
 * posts EVENT_MSG_CHECK_INVALID. The volatile isTimeOut flag is the shared stop signal between the
 * UI thread and the reader thread.
 */
package com.quavidex.cchipamaota.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.bean.EventBusReportItem;
import com.quavidex.cchipamaota.manager.DeviceCommand;
import com.quavidex.cchipamaota.manager.SppManager;
import com.quavidex.cchipamaota.utils.Constants;
import com.quavidex.cchipamaota.utils.TitleBarUtil;
import com.quavidex.cchipamaota.utils.ToastUI;

import java.io.IOException;
import java.io.OutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AmazonAlexaActivity extends BaseHomeActivity {

    @BindView(R.id.lay_root)
    LinearLayout layRoot;
    /**
     * Created during field initialisation on the UI thread, so it posts to the main looper; the
     * timeout runnable and its cancellations both go through it.
     */
    Handler mHandler = new Handler();
    private static final String ALEXA_PACKAGENAME = "com.amazon.dee.app";
    /**
     * Set only when the user skips while disconnected. The disconnect handlers show a toast and
     * finish only while it is true, and they clear it first so the toast appears once.
     */
    private boolean needDisConnectToast = false;
    /**
     * Opened instead of the app when the package has no launch intent.
     */
    private static final String URL_DOWNLOAD = "https://play.google.com/store/apps/details?id=" + ALEXA_PACKAGENAME;

    private static final String TAG = AmazonAlexaActivity.class.getSimpleName();
    private BluetoothDevice mDevice;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_amazon_alexa;
    }

    /**
     * Posts the failure event when the 5000 ms delay from the 101 handler runs out, or at once
     * when the handshake write fails; the pass handler removes it.
     */
    Runnable checkTimeOutRun = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new EventBusReportItem(Constants.EVENT_MSG_CHECK_INVALID, 0L));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the subscriber is sticky, registering delivers the last sticky
        // EventBusReportItem, if any, straight away, so a pending 101 event starts the handshake
        // here.
        EventBus.getDefault().register(this);
        initUI();
    }

    @Override
    protected void initAllMembersData(Bundle savedInstanceState) {
        // Runs inside the base onCreate, before initUI, because super.onCreate is called first.
        mDevice = SppManager.getInstance().getDevice();
    }

    private void initUI() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Below API 23 only the plain title bar is set. From 23 on, the root is padded down by the
        // height that TitleBarUtil.createStatusView returns.
        if (Build.VERSION.SDK_INT < 23) {
            TitleBarUtil.setTitleBar(AmazonAlexaActivity.this);
        } else {
            TitleBarUtil.setTranslucentTitleBar(AmazonAlexaActivity.this, true);
            int statusViewHeight = TitleBarUtil.createStatusView(AmazonAlexaActivity.this);
            layRoot.setPadding(0, statusViewHeight, 0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    @OnClick({R.id.btn_get_start, R.id.btn_skip})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_get_start:
                /**Amazon APP Start*/
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(ALEXA_PACKAGENAME);
                // A null launch intent means the package cannot be launched, so the store page
                // opens and the SPP link is kept. Otherwise the link is dropped after the
                // hand-off, with the toast flag cleared so the resulting disconnect shows no
                // failure toast.
                if (launchIntent == null) {
                    Uri uri = Uri.parse(URL_DOWNLOAD);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    startActivity(launchIntent);
                    needDisConnectToast = false;
                    SppManager.getInstance().disconnect();
                }
                break;
            case R.id.btn_skip:
                // When connected, the stored version picks the next screen. A string containing
                // "WCP032" goes to Info3268Activity, any other non-empty string goes to
                // UpgradeActivity, and a null or empty version opens nothing. The activity
                // finishes in every connected case.
                if (SppManager.getInstance().isConnected()) {
                    byte[] mcuVersion = SppManager.getInstance().getMcuVersion();
                    if (mcuVersion != null) {
                        String version = new String(mcuVersion);
                        logShow("mcuVersion: " + version);
                        if (!TextUtils.isEmpty(version)) {
                            if (!version.contains("WCP032")) {
                                startActivity(new Intent(AmazonAlexaActivity.this, UpgradeActivity.class));
                            } else {
                                startActivity(new Intent(AmazonAlexaActivity.this, Info3268Activity.class));
                            }
                        }
                    }
                    finish();
                } else {
                    // Marks the coming close as user-facing so a later disconnect event shows a
                    // toast.
                    needDisConnectToast = true;
                    finish();
                }
                break;
        }
    }

    /**
     * Handles SPP connection and handshake events.
     *
     * @param messageEvent EventBusReportItem
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING, sticky = true)
    public void onMessageEvent(EventBusReportItem messageEvent) {
        logShow("event: " + messageEvent.getEventIndex());
        // cancelEventDelivery is allowed here only because the mode is POSTING. With priority 1
        // this subscriber runs before default-priority ones, and cancelling hides the event from
        // them.
        if (messageEvent.getEventIndex() == 101) {
            EventBus.getDefault().cancelEventDelivery(messageEvent);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removing before posting keeps a single pending timeout even if 101 arrives
                    // twice.
                    mHandler.removeCallbacks(checkTimeOutRun);
                    mHandler.postDelayed(checkTimeOutRun, 5000);
                    // writeOTAIdentify clears isTimeOut before writing, which is what lets the
                    // reader loop run. A failed write fires the timeout runnable immediately.
                    if (writeOTAIdentify(DeviceCommand.shakeHands())) {
                        new Thread(mRunnable).start();
                    } else {
                        mHandler.post(checkTimeOutRun);
                    }
                }
            });
        } else if (messageEvent.getEventIndex() == Constants.EVENT_MSG_CHECK_PASS) {
            EventBus.getDefault().cancelEventDelivery(messageEvent);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stops the reader loop if it still runs, and removing the callback keeps the
                    // pending timeout from firing too.
                    isTimeOut = true;
                    mHandler.removeCallbacks(checkTimeOutRun);
                    //read version
                    byte[] mcuVersion = SppManager.getInstance().getMcuVersion();
                    if (mcuVersion != null) {
                        String version = new String(mcuVersion);
                        if (!TextUtils.isEmpty(version)) {
                            if (!version.contains("WCP032")) {
                                startActivity(new Intent(AmazonAlexaActivity.this, UpgradeActivity.class));
                            } else {
                                startActivity(new Intent(AmazonAlexaActivity.this, Info3268Activity.class));
                            }
                        }
                    }
                    AmazonAlexaActivity.this.finish();
                }
            });
        } else if (messageEvent.getEventIndex() == Constants.EVENT_MSG_CHECK_INVALID) {
            // Not cancelled, so lower-priority subscribers still receive it. It comes from the
            // timeout runnable or from the reader thread when the challenge answer cannot be sent.
            finish();
        } else if (messageEvent.getEventIndex() == Constants.EVENT_MSG_DISCONNECT) {
            EventBus.getDefault().cancelEventDelivery(messageEvent);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any link loss ends the reader loop; the toast and finish happen only after a
                    // skip while disconnected.
                    isTimeOut = true;
                    if (needDisConnectToast) {
                        needDisConnectToast = false;
                        if (getPackageManager().getLaunchIntentForPackage(ALEXA_PACKAGENAME) == null) {
                            ToastUI.showLong(R.string.tip_connect_spp_fail);
                        } else {
                            ToastUI.showLong(R.string.tip_connect_spp_alexa_fail);
                        }
                        finish();
                    }
                }
            });
        } else if (messageEvent.getEventIndex() == 7) {
            EventBus.getDefault().cancelEventDelivery(messageEvent);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isTimeOut = true;
                    if (needDisConnectToast) {
                        needDisConnectToast = false;
                        if (getPackageManager().getLaunchIntentForPackage(ALEXA_PACKAGENAME) == null) {
                            ToastUI.showLong(R.string.tip_connect_spp_fail);
                        } else {
                            ToastUI.showLong(R.string.tip_connect_spp_alexa_fail);
                        }
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Shared by the UI thread and the reader thread. writeOTAIdentify sets it false. The 10003, 102
     * and 7 handlers, onDestroy and a read IOException set it true.
     */
    private volatile boolean isTimeOut = true;
    /**
     * Each pass reads only the bytes that available() reports and matches that chunk, from its
     * first byte, against the challenge and closing-reply patterns.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            while (!isTimeOut) {
                try {
                    int readLength = SppManager.getInstance().getBtSocket().getInputStream().available();
                    if (readLength > 0) {
                        byte[] buffer = new byte[readLength];
                        SppManager.getInstance().getBtSocket().getInputStream().read(buffer, 0, readLength);
                        logShow("receiver: " + byteArrayToString(buffer));
                        // The length check keeps index 4 in range. Each key is a challenge byte
                        // XORed with a constant plus an offset, cut to a byte. For example,
                        // buffer[3]=0x00 gives 0x24+0x0f=0x33, and buffer[3]=0xF0 gives
                        // 0xD4+0x0f=0xE3.
                        if (buffer.length >= 5 && buffer[0] == 0x22 && buffer[1] == 0x11 && buffer[2] == 0x02) {
                            // answer the device's handshake bytes
                            byte keyMcu = (byte) ((buffer[3] ^ 0x24) + 0x0f);
                            byte keyDsp = (byte) ((buffer[4] ^ 0x3f) + 0x0c);
                            if (!writeOTAIdentify(new byte[]{0x22, 0x12, 0x01, keyMcu, keyDsp}))
                                EventBus.getDefault().post(new EventBusReportItem(Constants.EVENT_MSG_CHECK_INVALID, 0L));
                        } else if (buffer.length >= 4 && buffer[0] == 0x22 && buffer[1] == 0x12 && buffer[2] == 0x02 && buffer[3] == 0x55) {
                            // Breaking exits the loop without setting isTimeOut; the CHECK_PASS
                            // handler sets it.
                            EventBus.getDefault().post(new EventBusReportItem(Constants.EVENT_MSG_CHECK_PASS, 0L));
                            break;
                        }
                    }
                } catch (IOException e) {
                    logShow("mRunnable: " + e);
                    e.printStackTrace();
                    // Ends the loop, since a broken socket would otherwise throw on every pass.
                    isTimeOut = true;
                }
            }
            Log.e(TAG, "bye bye");
        }
    };

    /**
     * Returns true once the bytes reach the socket's stream, and false if there is no stream or
     * the write throws. isTimeOut is cleared before the attempt either way, so after a failed
     * write it stays false until a handler or onDestroy sets it.
     */
    public boolean writeOTAIdentify(byte[] buffer) {
        logShow("writeOTAIdentify: " + byteArrayToString(buffer));
        try {
            isTimeOut = false;
            OutputStream mBOutputStream = SppManager.getInstance().getBtSocket().getOutputStream();
            if (mBOutputStream != null) {
                logShow("writeOTAIdentify: " + byteArrayToString(buffer) + "==========");
                mBOutputStream.write(buffer);
                return true;
            }
        } catch (IOException e) {
            logShow("writeOTAIdentify: " + e);
        }
        return false;
    }

    /**
     * Renders each byte as the unpadded lowercase hex of its unsigned value followed by two
     * spaces, for logging. For example, {0x22, 0x05, (byte)0xAB} becomes "22  5  ab  ". A null
     * array throws NullPointerException.
     */
    private String byteArrayToString(byte[] nCmd) {
        String outStr = "";
        String nTemp = "";
        for (int index = 0; index < nCmd.length; index++) {
            nTemp = Integer.toHexString(nCmd[index] & 0x000000ff);
            outStr += nTemp + "  ";
        }
        return outStr;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a still-running reader thread before the subscriber is removed.
        isTimeOut = true;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Drops the SPP link on back, before the activity finishes.
        SppManager.getInstance().disconnect();
        super.onBackPressed();
    }

    private void logShow(String msg) {
        Log.e(TAG, msg);
    }
}
