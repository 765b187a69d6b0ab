/*
 * Runs the over-the-air upgrade screen for a device reached through SppManager's Bluetooth socket,
 * with an OTAsppFragment doing the programming. initAllMembersData registers for EventBus, finds
 * the fragment and posts event 6. onMessageEvent reacts to each event index, and on index 6 caches
 * the socket streams that writeOTAIdentify and writeOTABlock later write to. letGetVersionTrigger
 * arms a 4-second Handler timeout that removeGetVersionTrigger cancels. Each failure or success
 * outcome appears as a dialog fragment whose callback finishes the activity, and onDestroy
 * disconnects and unregisters.
 */
package com.quavidex.cchipamaota.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.bean.EventBusReportItem;
import com.quavidex.cchipamaota.dialog.FailDialogFragment;
import com.quavidex.cchipamaota.dialog.SuccessDialogFragment;
import com.quavidex.cchipamaota.fragment.OTAsppFragment;
import com.quavidex.cchipamaota.manager.SppManager;
import com.quavidex.cchipamaota.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpgradeActivity extends BaseHomeActivity implements View.OnClickListener {
    private final static String TAG = UpgradeActivity.class.getSimpleName();

    /**
     * onActivityResult and onRequestPermissionsResult match on these request codes. The
     * file-picker result uses the literal 2, so a new request code must avoid 2 as well as these
     * three.
     */
    private static final int REQUEST_ENABLE_BT = 111;
    private static final int REQUEST_WRITE_STORAGE = 112;
    private static final int REQUEST_LOCATION = 113;

    /**
     * UpgradeActivity_ViewBinding assigns these fields directly, so they must not be private.
     */
    @BindView(R.id.mainActicity)
    RelativeLayout mTitle_bar;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.iv_right)
    ImageView ivRight;

    //src
    private OTAsppFragment mOTAsppFragment;

    //Data
    private Context mContext;
    /**
     * Set true on event 6 and false on event 7, and read through getConnectStatus; event 9 leaves
     * it unchanged.
     */
    private boolean isConnected = false;

    //BT
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket btSocket = null;
    /**
     * These are the streams of SppManager's socket, cached on event 6. Until then they are null,
     * and both write methods return false without writing.
     */
    private OutputStream outStream = null;
    private InputStream inputStream = null;

    //control button press
    private boolean isDisconnectClick = false;

    private boolean isUsedStanderSPPUUID = true;

    //get version timer
    private Handler mHandler;

    private FileOutputStream outputStream;

    ArrayList<BluetoothDevice> mDeviceList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Pads the top of the title bar by the height that createStatusView returns, titles it with
     * SppManager's device name and hides the right icon while keeping its layout space.
     */
    private void initUI() {
        mTitle_bar.setPadding(0, createStatusView(this), 0, 0);
        tvTitle.setText(SppManager.getInstance().getName());
        ivLeft.setImageResource(R.drawable.fanhui);
        ivRight.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Runs on every resume. With no adapter the activity finishes at once. With the adapter off,
     * the user is asked to enable it, and onActivityResult finishes the activity if they cancel.
     */
    @Override
    public void onResume() {
        super.onResume();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * The order matters. The fragment must be found before event 6 is posted, because a
     * main-thread post is delivered synchronously to onMessageEvent, which calls mOTAsppFragment.
     * Registering first is what lets this activity receive that event.
     */
    @Override
    protected void initAllMembersData(Bundle savedInstanceState) {
        mContext = this;

        //eventbus
        EventBus.getDefault().register(this);

        initUI();

        mHandler = new Handler();
        mOTAsppFragment = (OTAsppFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_bekenSppOTA);

        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //get version
        EventBus.getDefault().post(new EventBusReportItem(6, 0L));

        // A version that SppManager already holds is handed to the fragment straight away; null
        // means none is known yet.
        byte[] mcuVersion = SppManager.getInstance().getMcuVersion();
        if (null != mcuVersion) mOTAsppFragment.setDeviceRomVer(mcuVersion);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The fragment's OTA status is only cleared while the adapter is still enabled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SppManager.getInstance().disconnect();

        EventBus.getDefault().unregister(this);

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mOTAsppFragment.setOTAstatus(false);
        }
    }

    /**
     * Priority 2 on the posting thread makes this run before default-priority subscribers such as
     * onMessageEvent. Cancelling EVENT_MSG_CHECK_PASS therefore hides it from them, and EventBus
     * allows cancelEventDelivery only in POSTING mode. Being sticky, it also receives the last
     * sticky EventBusReportItem when the activity registers.
     */
    @Subscribe(priority = 2, sticky = true, threadMode = ThreadMode.POSTING)
    public void onEvent(EventBusReportItem event) {
        if (event.getEventIndex() == Constants.EVENT_MSG_CHECK_PASS) {

            EventBus.getDefault().cancelEventDelivery(event);
        }

    }

    /**
     * Dispatches on the event index on the main thread; indexes not listed here are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusReportItem event) {

        Log.e(TAG, "event: " + event.getEventIndex());

        if (event.getEventIndex() == 3) {

            // A count of exactly 1 gives the send message, and any other count gives the receive
            // message.
            if (event.getEventCount() == 0x01)
                Toast.makeText(UpgradeActivity.this, "Error for send", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(UpgradeActivity.this, "Error for receive", Toast.LENGTH_SHORT).show();

        } else if (event.getEventIndex() == 4) {

            Toast.makeText(UpgradeActivity.this, "Receive Timeout", Toast.LENGTH_LONG).show();

        } else if (event.getEventIndex() == 6) {
            // Clearing the flag here re-arms the unexpected-disconnect dialog under index 9 for
            // this connection.
            isDisconnectClick = false;
            isConnected = true;

            mOTAsppFragment.setAddress(SppManager.getInstance().getAddress());
            //socket & stream
            try {
                // If this throws, the streams keep their old values (null on the first event), yet
                // OTA status is still set true below.
                outStream = SppManager.getInstance().getBtSocket().getOutputStream();
                inputStream = SppManager.getInstance().getBtSocket().getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //status change
            mOTAsppFragment.setOTAstatus(true);

        } else if (event.getEventIndex() == 7) {

            isConnected = false;

        } else if (event.getEventIndex() == 9) {

            // While programming, any disconnect shows a failure dialog. Otherwise a dialog appears
            // only if the user did not press lay_left, which sets isDisconnectClick. In both cases
            // the fragment's OTA status is cleared afterwards.
            if (mOTAsppFragment.getProgramingStage()) {
                FailDialogFragment failDialogFragment = new FailDialogFragment();
                failDialogFragment.setListener(new FailDialogFragment.FailDialogListener() {
                    @Override
                    public void onFail() {
                        UpgradeActivity.this.finish();
                    }
                });

                Bundle args = new Bundle();
                args.putString(Constants.INTENT_TOAST, "disconect with device");
                failDialogFragment.setArguments(args);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(failDialogFragment, "");
                // commitAllowingStateLoss lets the dialog be added even when the event arrives
                // after the state was saved; such a dialog is not restored.
                transaction.commitAllowingStateLoss();
            } else {
                if (!isDisconnectClick) {
                    //is not click disconnect button
                    FailDialogFragment failDialogFragment = new FailDialogFragment();
                    failDialogFragment.setListener(new FailDialogFragment.FailDialogListener() {
                        @Override
                        public void onFail() {
                            UpgradeActivity.this.finish();
                        }
                    });

                    Bundle args = new Bundle();
                    args.putString(Constants.INTENT_TOAST, "Fail! some thing wrong, disconect with device");
                    failDialogFragment.setArguments(args);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(failDialogFragment, "");
                    transaction.commitAllowingStateLoss();
                }
            }

            mOTAsppFragment.setOTAstatus(false);

        } else if (event.getEventIndex() == 10) {
            Toast.makeText(UpgradeActivity.this, "Get Device Version Fail", Toast.LENGTH_SHORT).show();

        } else if (event.getEventIndex() == 11) {//get bye bye info
            // A count of 0 takes the failure path, and any nonzero count takes the success path.
            if (event.getEventCount() == 0) {
                Log.e(TAG, "bye bye fail");
                ByeByeFunction(false);
            } else {
                Log.e(TAG, "bye bye ok");
                ByeByeFunction(true);
            }

        } else if (event.getEventIndex() == 12) {//get device version

            //stop image & text show
            if (ivRight != null) ivRight.clearAnimation();

            byte[] buf = event.getArray();
            // Payloads shorter than 3 bytes, or starting with either 3-byte header below, never
            // reach setDeviceVer. For example, {0x22,0x13,0x02,...} returns here, while
            // {0x22,0x15,0x02,...} is shown.
            if (buf.length >= 3) {
                // these two headers carry no version
                if ((buf[0] == 0x22) && (buf[1] == 0x13) && (buf[2] == 0x02)) {
                    return;
                } else if ((buf[0] == 0x22) && (buf[1] == 0x14) && (buf[2] == 0x02)) {
                    return;
                }
            } else {
                return;
            }

            //show message
            mOTAsppFragment.setDeviceVer(buf);

        } else if (event.getEventIndex() == 13) {

            // Forwards index 13 to the fragment as if its stop button were pressed.
            mOTAsppFragment.clickSTOPButton();

        } else if (event.getEventIndex() == 14) {

            Toast.makeText(UpgradeActivity.this, "large than 12", Toast.LENGTH_SHORT).show();

        } else if (event.getEventIndex() == 15) {
            // Unlike index 9, this dialog is shown without checking the programming stage or
            // isDisconnectClick, and OTA status is left unchanged.
            FailDialogFragment failDialogFragment = new FailDialogFragment();
            failDialogFragment.setListener(new FailDialogFragment.FailDialogListener() {
                @Override
                public void onFail() {
                    UpgradeActivity.this.finish();
                }
            });

            Bundle args = new Bundle();
            args.putString(Constants.INTENT_TOAST, "Timeout! some thing wrong, disconect with device");
            failDialogFragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(failDialogFragment, "");
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == 2 && resultCode == RESULT_OK) { // open file
            Uri uri = data.getData();
            File file = new File("" + uri);
            Log.e(TAG, uri.getPath());

            mOTAsppFragment.setOutSideFileData(file.getName(), uri);

        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            Toast.makeText(this, "Please enable your BT and re-run this program.", Toast.LENGTH_LONG).show();
            finish();
        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            Toast.makeText(this, "Bluetooth Enable", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Results are only logged and change no behavior. An empty grantResults array, as when a
     * request is cancelled, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "storage denied");
                } else {
                    Log.e(TAG, "storage allow");
                }
                break;

            case REQUEST_LOCATION:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "location denied");
                } else {
                    Log.e(TAG, "location allow");
                }
                break;
        }
    }


    /**
     * Returns null until event 6 has arrived.
     */
    public OutputStream getOutStream() {
        return outStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * mHandler is created in initAllMembersData, so this must not be called earlier. Removing the
     * pending runnable first makes repeated calls restart the 4-second window instead of stacking
     * timeouts. On API 19 and below, the icon is given a hardware layer for the animation.
     */
    public void letGetVersionTrigger() {
        if (ivRight != null) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
            ivRight.startAnimation(animation);
            if (Build.VERSION.SDK_INT <= 19) {
                ivRight.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 4000);
    }

    /**
     * When the timeout fires, it stops the spinner, posts event 10, which onMessageEvent turns
     * into the version-fail toast, and tells the fragment.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {

            if (ivRight != null) ivRight.clearAnimation();

            EventBus.getDefault().post(new EventBusReportItem(10));//timeout
            mOTAsppFragment.setGetVersionTimeout();

        }
    };

    /**
     * Has no effect if no timeout is pending.
     */
    public void removeGetVersionTrigger() {
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Writes the whole array. Returns false when no stream is cached or the write throws
     * IOException, and true otherwise.
     */
    public boolean writeOTAIdentify(byte[] usrIdentify) {
        boolean ret = false;

        if (outStream != null) {
            try {
                outStream.write(usrIdentify);
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Sends only the first len bytes, so len 20 on a 256-byte buffer sends indices 0 to 19. Per
     * the OutputStream contract, a len larger than the array throws an IndexOutOfBoundsException,
     * which is not caught here.
     */
    public boolean writeOTABlock(byte[] blockBytePacket, int len) {
        boolean ret = false;

        if (outStream != null) {
            try {
                outStream.write(blockBytePacket, 0, len);
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Both branches clear OTA status before showing the dialog. The success dialog gets no
     * arguments, while the failure dialog carries its message under INTENT_TOAST.
     */
    private void ByeByeFunction(boolean succ) {
        if (succ) {
            mOTAsppFragment.setOTAstatus(false);
            SuccessDialogFragment successDialogFragment = new SuccessDialogFragment();
            successDialogFragment.setListener(new SuccessDialogFragment.SuccessDialogListener() {
                @Override
                public void onSuccess() {
                    UpgradeActivity.this.finish();
                }
            });

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(successDialogFragment, "");
            transaction.commitAllowingStateLoss();
        } else {
            mOTAsppFragment.setOTAstatus(false);

            FailDialogFragment failDialogFragment = new FailDialogFragment();
            failDialogFragment.setListener(new FailDialogFragment.FailDialogListener() {
                @Override
                public void onFail() {
                    UpgradeActivity.this.finish();
                }
            });

            Bundle args = new Bundle();
            args.putString(Constants.INTENT_TOAST, "Fail! Please reboot device");
            failDialogFragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(failDialogFragment, "");
            transaction.commitAllowingStateLoss();
        }
    }

    public boolean getConnectStatus() {
        return isConnected;
    }


    @OnClick({R.id.lay_left, R.id.lay_right})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.lay_left:
                // The flag is set before disconnecting, so a following index 9 event outside
                // programming shows no failure dialog.
                isDisconnectClick = true;
                SppManager.getInstance().disconnect();
                finish();
                break;
            case R.id.lay_right:
                // Re-posts the same event 6 that initAllMembersData sends.
                EventBus.getDefault().post(new EventBusReportItem(6, 0L));
                break;
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_upgrade;
    }
}
