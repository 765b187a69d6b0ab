/*
 * Lists nearby classic Bluetooth devices, connects to the tapped one through SppManager, and runs
 * a byte-level check over its socket before opening AmazonAlexaActivity. A scan starts from
 * initAllMembersData or the refresh button. Bonded devices are listed first, and discovery results
 * arrive through the broadcast receiver, which appends to the activity's list and copies it into
 * the adapter. A row tap starts the connection and an 8-second timeout. EventBus events handled on
 * the main thread then drive the exchange, while a background thread reads the socket and posts
 * results back as events. The volatile isTimeOut flag is shared by both threads: each write clears
 * it, and the timeout, a disconnect, destroy, a read error or receiving both versions set it,
 * which ends the reader loop.
 */
package com.quavidex.cchipamaota.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.bean.DeviceScanBean;
import com.quavidex.cchipamaota.bean.EventBusReportItem;
import com.quavidex.cchipamaota.manager.DeviceCommand;
import com.quavidex.cchipamaota.manager.SppManager;
import com.quavidex.cchipamaota.utils.AppUtils;
import com.quavidex.cchipamaota.utils.Constants;
import com.quavidex.cchipamaota.utils.ToastUI;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述：蓝牙设备列表页面
 */

public class ConnectDeviceActivity extends BaseHomeActivity {

    private static String TAG = ConnectDeviceActivity.class.getSimpleName();

    @BindView(R.id.title_bar)
    LinearLayout mTitle_bar;
    @BindView(R.id.rv_devices)
    RecyclerView rvDevices;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    /**
     * Empty-list message; it is hidden once the list has any entry.
     */
    @BindView(R.id.tv_none)
    TextView mTv_none;


    /**
     * Adapter keeping its own copy of lists; changes to lists appear only after setData.
     */
    private ConnectDeviceRecyleViewAdapter mAdapter;

    private ProgressDialog mProgressDialog;
    /**
     * mHandler handles MSG_START_SCAN by starting a scan and MSG_STOP_SCAN by dismissing the
     * progress dialog.
     */
    private static final int MSG_START_SCAN = 1001;
    private static final int MSG_STOP_SCAN = 1002;
    private static final int MSG_CONNECT_FAIL = 1005;
    /**
     * checkTimeOutRun picks its failure toast by whether this package has a launch intent on the
     * device.
     */
    private static final String ALEXA_PACKAGENAME = "com.amazon.dee.app";
    private static final int MSG_START_ACTIVITY = 1004;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Request code for the system enable-Bluetooth prompt, answered in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Entry tapped most recently, taken from the adapter's list at the position captured when that
     * row was bound.
     */
    private DeviceScanBean deviceScanBean;  //拿到要链接的设备

    /**
     * True from a row tap until the timeout, a passed check, a disconnect event or event 7. While
     * it is true, taps only show a toast and the tapped row shows the spinner.
     */
    private boolean isConnecting = false;
    /**
     * When true, rows never show the spinner, and each accepted discovery result also removes
     * deviceScanBeanSharePre from the adapter's list.
     */
    private boolean isConnect = false;
    private DeviceScanBean deviceScanBeanSharePre;
    /**
     * Device whose row shows the spinner while isConnecting is true; rows are matched to it by MAC
     * address.
     */
    private DeviceScanBean clickDeviceScanBean;

    /**
     * Devices for the current scan, bonded ones first; the receiver checks new results against it
     * by address.
     */
    private ArrayList<DeviceScanBean> lists = new ArrayList<>();

    @Override
    protected int getContentViewId() {
        return R.layout.activity_connect_device;
    }


    @Override
    protected void initAllMembersData(Bundle savedInstanceState) {
        // Views and the adapter are set up before openBle because startScan writes to the adapter
        // and animates ivRight. The Bluetooth adapter is fetched before openBle for the same
        // reason.
        initUI();
        initRecyclerView();
        // Registered here and unregistered in onDestroy; from here on onMessageEvent receives
        // connection events.
        EventBus.getDefault().register(this);

        mBluetoothAdapter = AppUtils.getBleAdapter(this);
        // 注册蓝牙状态监听广播
        this.registerReceiver(receiver, getIntentFilter());
        // The receiver is already registered, so no ACTION_FOUND from the discovery started here
        // is missed.
        openBle();
        // Permission results arrive asynchronously and do not hold back the scan started by
        // openBle.
        getPermissions();
    }

    /**
     * Scans at once when Bluetooth is on; otherwise opens OpenBleActivity, whose result is handled
     * in onActivityResult.
     */
    private void openBle() {
        if (!AppUtils.isBluetoothOpen(this)) {
            startActivityForResult(new Intent(this, OpenBleActivity.class), Constants.REQUESTCODE_OPEN_BLE);
        } else {
            startScan();
        }

    }

    private void initRecyclerView() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        rvDevices.setHasFixedSize(true);
        rvDevices.setLayoutManager(mLayoutManager);
        mAdapter = new ConnectDeviceRecyleViewAdapter(this);
        rvDevices.setAdapter(mAdapter);
    }

    private void initUI() {
        // Pushes the title bar down by the value createStatusView returns.
        mTitle_bar.setPadding(0, createStatusView(this), 0, 0);
        ivRight.setImageResource(R.drawable.refresh);
        ivRight.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.connectdevice_title);
    }


    /**
     * Clearing the field makes a second call do nothing.
     */
    public void dismissDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // 找到设备
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        //蓝牙已断开互联
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // 查找结束
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        return intentFilter;
    }

    /**
     * The right button shows the refresh icon and reruns openBle, so it either rescans or asks
     * again to turn Bluetooth on.
     */
    @Override
    @OnClick({R.id.lay_left, R.id.lay_right})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lay_left:
                finish();
                break;
            case R.id.lay_right:
                openBle();
                break;
        }
    }

    /**
     * 开始扫描
     */
    public void startScan() {
        // Clearing lists and pushing it to the adapter empties the visible list before new results
        // arrive.
        lists.clear();
        if (mAdapter != null) {
            mAdapter.setData(lists);
        }

        if (mBluetoothAdapter != null) {
            // If a discovery is already running, this call only cancels it and lists nothing.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            } else {
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices(); // 获取本机所有的蓝牙设备信息
                Log.e(TAG, "pairedDevices SIZE==" + pairedDevices.size());
                // Bonded devices with a non-empty name are shown before discovery starts; each one
                // is built with 0 and an empty byte array as its other DeviceScanBean values.
                if (pairedDevices.size() > 0) { // 如果有设备就添加到列表显示
                    for (BluetoothDevice device : pairedDevices) {

                        // Compares this device's address with the entries already in lists; on a
                        // match the loop stops, and no later bonded device is added.
                        boolean exists = false;
                        for (DeviceScanBean bean : lists) {
                            if (bean.getBluetoothDevice().getAddress().equals(device.getAddress())) {
                                exists = true;
                                break;
                            }
                        }
                        // 遇到已在列表中的设备时停止添加
                        if (exists) {
                            break;
                        }
                        if (!TextUtils.isEmpty(device.getName())) {
                            lists.add(new DeviceScanBean(device, 0, new byte[0]));
                        }

                    }
                }
                if (lists.size() != 0) {
                    mAdapter.setData(lists);
                    mTv_none.setVisibility(View.GONE);
                }

                // 开启加载动画
                Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
                // The refresh icon animates until the receiver sees DISCOVERY_FINISHED or
                // onDestroy clears it.
                ivRight.startAnimation(operatingAnim);
                // On API 19 and below, the icon gets a hardware layer while it animates.
                if (Build.VERSION.SDK_INT <= 19) {
                    ivRight.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                // Results arrive asynchronously as ACTION_FOUND broadcasts to receiver.
                mBluetoothAdapter.startDiscovery();
            }
        }
        // Sent on every call, even when the call only cancelled a discovery; after 5000 ms
        // mHandler dismisses the progress dialog.
        mHandler.sendEmptyMessageDelayed(MSG_STOP_SCAN, 5000);
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        // The row click calls this before connecting, and onDestroy calls it before the activity
        // goes away.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OpenBleActivity answers with RESULTCODE_OPEN_BLE to go on, which shows the system enable
        // prompt if Bluetooth is still off, or with RESULTCODE_CLOSE_BLE to close this screen.
        if (requestCode == Constants.REQUESTCODE_OPEN_BLE) {
            if (resultCode == Constants.RESULTCODE_OPEN_BLE) {
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            } else if (resultCode == Constants.RESULTCODE_CLOSE_BLE) {
                finish();
            }

        } else if (requestCode == REQUEST_ENABLE_BT) {
            // Answer from the system prompt: OK starts the scan and cancel closes this screen.
            if (resultCode == RESULT_OK) {
                startScan();
            }
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing queued messages, cancelling discovery and setting isTimeOut stop further scans
        // and end the reader loop after its current pass. Both registrations made in
        // initAllMembersData are undone here.
        mHandler.removeMessages(MSG_START_SCAN);
        mHandler.removeMessages(MSG_STOP_SCAN);
        stopScan();
        isTimeOut = true;
        EventBus.getDefault().unregister(this);
        // 注销广播
        this.unregisterReceiver(receiver);
        if (ivRight != null)
            ivRight.clearAnimation();
    }


    /**
     * Handles the actions from getIntentFilter on the main thread, so it can change lists and the
     * adapter directly.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "onReceive: " + action);

            // 搜索到设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getName() != null)
                    Log.e(TAG, "device: " + device.getName() + "; " + device.getType());
                //判断不重复
                for (DeviceScanBean bean : lists) {
                    // Any address already in lists ends the handling, so a device reported twice
                    // is listed once.
                    if (bean.getBluetoothDevice().getAddress().equals(device.getAddress())) {
                        return;
                    }
                }

                if (isConnect) {
                    // Keeps only classic or dual-mode devices whose Bluetooth device class is not
                    // 524, and then drops unnamed ones.
                    if ((device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC
                            || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)
                            && device.getBluetoothClass().getDeviceClass() != 524) {
                        if (TextUtils.isEmpty(device.getName())) {
                            return;
                        }
                        lists.add(new DeviceScanBean(device, 0, new byte[]{}));
                        // setData copies lists into the adapter, so right after this call the
                        // adapter's list matches lists.
                        mAdapter.setData(lists);

                        if (lists.size() != 0) {
                            mTv_none.setVisibility(View.GONE);
                        }
                        // Removes the saved device from the adapter's copy only; lists still holds
                        // it, so a later setData shows it again until this runs once more.
                        mAdapter.setConnectList(deviceScanBeanSharePre);
                    }
                } else {
                    if ((device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC
                            || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)
                            && device.getBluetoothClass().getDeviceClass() != 524) {
                        if (TextUtils.isEmpty(device.getName())) {
                            return;
                        }
                        lists.add(new DeviceScanBean(device, 0, new byte[]{}));
                        mAdapter.setData(lists);

                        if (lists.size() != 0) {
                            mTv_none.setVisibility(View.GONE);
                        }
                    }
                }

                // 搜索结束
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // 停止加载动画
                if (ivRight != null)
                    ivRight.clearAnimation();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Posted as an event so onMessageEvent resets the connecting state in one place.
                EventBus.getDefault().post(new EventBusReportItem(Constants.EVENT_MSG_DISCONNECT, 0));
            }
        }
    };

    /**
     * Created with the activity's thread, so startScan and dismissDialog run on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SCAN:
                    startScan();
                    break;

                case MSG_STOP_SCAN:
                    dismissDialog();
                    break;

            }
        }
    };
    /**
     * Activity-level flag, so the denial toast appears at most once per activity even though the
     * consumer runs once per requested permission.
     */
    boolean firstToast = true;

    @SuppressLint("CheckResult")
    private void getPermissions() {

        RxPermissions mRxPermission = new RxPermissions(this);
        // requestEach emits one Permission result for each requested permission.
        mRxPermission
                .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.READ_EXTERNAL_STORAGE
                        , Manifest.permission.ACCESS_COARSE_LOCATION
                        , Manifest.permission.ACCESS_FINE_LOCATION
                )
                .subscribe(new Consumer<Permission>() {
                    boolean isDenied = false;

                    @Override
                    public void accept(Permission permission) throws Exception {
                        // Any denial, with or without the rationale flag, sets isDenied, and it
                        // stays set for the rest of this request.
                        if (!permission.granted) {
                            if (permission.shouldShowRequestPermissionRationale) {
                                isDenied = true;
                            } else {
                                isDenied = true;
                            }
                        }
                        if (isDenied) {
                            if (firstToast) {
                                firstToast = false;
                                Toast.makeText(ConnectDeviceActivity.this, getString(R.string.permissions_deniy), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * Ends a connection attempt: it stops the reader loop, clears the spinner and shows a failure
     * toast. A row tap posts it with an 8000 ms delay, and a failed first write or event 7 posts
     * it at once; a passed check removes it.
     */
    Runnable checkTimeOutRun = new Runnable() {
        @Override
        public void run() {
            isTimeOut = true;
            isConnecting = false;
            mAdapter.notifyDataSetChanged();
            if (getPackageManager().getLaunchIntentForPackage(ALEXA_PACKAGENAME) == null) {
                ToastUI.showShort(R.string.tip_connect_spp_fail);
            } else {
                ToastUI.showShort(R.string.tip_connect_spp_alexa_fail);
            }
        }
    };

    /**
     * Runs on the main thread, including events posted by the reader thread and the receiver.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusReportItem event) {

        logShow("event: " + event.getEventIndex());
        // Event 101 begins the exchange. The write first sets isTimeOut to false, so the reader
        // thread started after it enters its loop; a failed write ends the attempt at once through
        // checkTimeOutRun.
        if (event.getEventIndex() == 101) {
            //发送OTA命令
            if (writeOTAIdentify(DeviceCommand.shakeHands())) {
                new Thread(mRunnable).start();
            } else {
                mHandler.post(checkTimeOutRun);
            }

        } else if (event.getEventIndex() == Constants.EVENT_MSG_CHECK_PASS) {
            // The device passed the check, so the spinner stops and the pending timeout is
            // dropped. The version request is then sent, and its replies are read by the thread
            // still running mRunnable.
            isConnecting = false;
            mAdapter.notifyDataSetChanged();
            mHandler.removeCallbacks(checkTimeOutRun);
            writeOTAIdentify(DeviceCommand.get3268DeviceVersion());
        } else if (event.getEventIndex() == Constants.EVENT_MSG_CHECK_INVALID) {
            // Posted by the reader thread when the reply to the device's challenge could not be
            // written.
            ToastUI.showLong("device invalid");
            SppManager.getInstance().disconnect();
        } else if (event.getEventIndex() == Constants.EVENT_MSG_DISCONNECT) {
            //2.0收到蓝牙链接断开广播
            isTimeOut = true;
            // Disconnect ends the exchange: isTimeOut stops the reader loop, and the spinner is
            // cleared.
            isConnecting = false;
            mAdapter.notifyDataSetChanged();
        } else if (event.getEventIndex() == 7) {
            //2.0连接不上
            isTimeOut = true;
            isConnecting = false;
            mAdapter.notifyDataSetChanged();
            // Any pending timeout is dropped and checkTimeOutRun runs now, so the failure toast is
            // not shown a second time after the delay.
            mHandler.removeCallbacks(checkTimeOutRun);
            mHandler.post(checkTimeOutRun);
        }
    }

    //Receiver Daley Task Result Data
    private volatile boolean isTimeOut = true;
    /**
     * Set by the reader thread when an MCU or DSP version frame arrives; when both are set, the
     * next screen opens and both are reset.
     */
    private boolean versionMcu = false;
    private boolean versionDsp = false;
    /**
     * Reader loop on its own thread that polls the socket while isTimeOut is false and treats each
     * read as one whole frame. A 22 11 02 frame gets a computed reply and 22 12 02 55 posts a
     * pass. 13 02 or 13 03 in bytes 1 and 2 carry the MCU or DSP version from byte 3 on.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            while (!isTimeOut) {
                try {
                    // available() does not block, so the loop keeps checking until bytes arrive or
                    // isTimeOut is set.
                    int size = SppManager.getInstance().getBtSocket().getInputStream().available(); //获得输入流的长度
                    if (size > 0) {             //取得buffer里的数据
                        byte[] buffer = new byte[size];
                        SppManager.getInstance().getBtSocket().getInputStream().read(buffer, 0, size); //读取缓冲区
                        logShow("receiver: " + byteArrayToString(buffer));
                        if (buffer.length >= 5 && buffer[0] == 0x22 && buffer[1] == 0x11
                                && buffer[2] == 0x02) {
                            // Reply bytes wrap as bytes. For buffer[3] = 0x10, 0x10 ^ 0x24 = 0x34
                            // and adding 15 gives 0x43; for 0xDB, 0xFF plus 15 wraps to 0x0E.
                            // buffer[4] goes through ^ 0x3f and then + 12, so 0x00 gives 0x4B.
                            byte keyMcu = (byte) (buffer[3] ^ 0x24);
                            keyMcu += 15;
                            byte keyDsp = (byte) (buffer[4] ^ 0x3f);
                            keyDsp += 12;
                            byte[] resp = new byte[]{0x22, 0x12, 0x01, keyMcu, keyDsp};
                            boolean writeSuccess = writeOTAIdentify(resp);

                            // A failed write ends the check through EVENT_MSG_CHECK_INVALID, which
                            // disconnects on the main thread.
                            if (!writeSuccess) {
                                EventBus.getDefault().post(new EventBusReportItem(Constants.EVENT_MSG_CHECK_INVALID, 0));
                            }

                            // Challenge and pass frames skip the version parsing below.
                            continue;
                        } else if (buffer.length >= 4) {
                            if (buffer[0] == 0x22 && buffer[1] == 0x12
                                    && buffer[2] == 0x02 && (buffer[3] == 0x55)) {
                                EventBus.getDefault().post(new EventBusReportItem(Constants.EVENT_MSG_CHECK_PASS, 0));
                                continue;
                            }
                        }

                        // Byte 0 is not checked for version frames, and a buffer of exactly 3
                        // bytes stores an empty version.
                        if (buffer.length >= 3) {
                            if ((buffer[1] == 0x13) && (buffer[2] == 0x02)) {//mcuVersion len=size-3
                                byte[] mcuVersion = new byte[buffer.length - 3];
                                System.arraycopy(buffer, 3, mcuVersion, 0, mcuVersion.length);
                                SppManager.getInstance().setMcuVersion(mcuVersion);
                                versionMcu = true;
                            } else if ((buffer[1] == 0x13) && (buffer[2] == 0x03)) {//DspVersion len=size-3
                                byte[] dspVersion = new byte[buffer.length - 3];
                                System.arraycopy(buffer, 3, dspVersion, 0, dspVersion.length);
                                SppManager.getInstance().setDspVersion(dspVersion);
                                versionDsp = true;

                            }
                            byte[] mcuVersion = SppManager.getInstance().getMcuVersion();
                            if (mcuVersion != null) {
                                String mcuVersionString = new String(mcuVersion);
                                logShow("mcuVersion: " + mcuVersionString);
                                if (!mcuVersionString.contains("")) {
                                    isTimeOut = true;
                                    Intent intent = new Intent(ConnectDeviceActivity.this, AmazonAlexaActivity.class);
                                    startActivity(intent);
                                    continue;
                                }

                                // MCU 与 DSP 版本都已收到后进入 Alexa 页面
                                if (versionMcu && versionDsp) {
                                    // Both version frames have arrived. isTimeOut ends this loop
                                    // after this pass, the next screen is started from this
                                    // thread, and the flags are reset for a later exchange.
                                    isTimeOut = true;
                                    Intent intent2 = new Intent(ConnectDeviceActivity.this, AmazonAlexaActivity.class);
                                    startActivity(intent2);
                                    versionMcu = false;
                                    versionDsp = false;
                                }

                            }


                        }
                    }

                } catch (IOException e) {
                    // A read error sets isTimeOut, so the loop ends without posting any event.
                    logShow("mRunnable: " + e);
                    e.printStackTrace();
                    isTimeOut = true;
                }
            }
            Log.e(TAG, "");
        }
    };


    /**
     * 向机型写数据
     */
    public boolean writeOTAIdentify(byte[] writeArray) {
        // Sets isTimeOut to false before writing, even when the write then fails, so each call
        // lets a running or newly started reader loop go on. Returns false if the stream is null
        // or the write throws, and true otherwise.
        logShow("writeOTAIdentify: " + byteArrayToString(writeArray));
        try {
            isTimeOut = false;
            OutputStream outputStream = SppManager.getInstance().getBtSocket().getOutputStream();
            if (outputStream != null) {
                logShow("writeOTAIdentify: " + byteArrayToString(writeArray) + "==========");
                outputStream.write(writeArray);
            } else {
                return false;
            }
        } catch (IOException e) {

            logShow("writeOTAIdentify: " + e);
            return false;
        }
        return true;
    }

    private String byteArrayToString(byte[] value) {
        String result = "";
        for (int i = 0; i < value.length; i++) {
            // Each byte becomes unpadded lowercase hex followed by two spaces, so {0x22, 0x05,
            // 0xAB} gives 22  5  ab with a trailing pair of spaces.
            result += Integer.toHexString((value[i] & 0xFF)) + "  ";       // 添加单字节的16进制字符串到返回字符串
        }
        return result;
    }

    private void logShow(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Inner class, so rows can read the activity's isConnect, isConnecting and clickDeviceScanBean
     * and can post to mHandler.
     */
    public class ConnectDeviceRecyleViewAdapter extends RecyclerView.Adapter<ConnectDeviceRecyleViewAdapter.ViewHolder> {

        /**
         * Separate from the activity's lists; only setData and setConnectList change this copy.
         */
        private ArrayList<DeviceScanBean> lists = new ArrayList<>();
        private Context mContext;

        public ConnectDeviceRecyleViewAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching, because the RecyclerView adds the row itself.
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_devices, parent, false));
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.rl_recycleview_item)
            RelativeLayout mRl_recycleview_item;

            @BindView(R.id.tv_content)
            TextView mTv_content;

            @BindView(R.id.img_loading)
            ImageView mImg_loading;  //加载的图标

            @BindView(R.id.view_short)
            View view_short;
            @BindView(R.id.view_long)
            View view_long;

            ViewHolder(View view) {
                super(view);
                // Fills the fields through the generated ViewHolder_ViewBinding; this must happen
                // before onBindViewHolder reads them.
                ButterKnife.bind(this, view);
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.mTv_content.setText(lists.get(position).getDeviceName());

            // Only the last row shows the long divider: with three devices, position 2 gets
            // view_long, and positions 0 and 1 get view_short.
            if (position == lists.size() - 1) {
                holder.view_short.setVisibility(View.GONE);
                holder.view_long.setVisibility(View.VISIBLE);
            } else {
                holder.view_short.setVisibility(View.VISIBLE);
                holder.view_long.setVisibility(View.GONE);
            }

            if (isConnect) {
                holder.mImg_loading.setVisibility(View.GONE);
                holder.mImg_loading.clearAnimation();
            } else {
                // The spinner shows and animates only on the row whose MAC address matches the
                // tapped device while a connection is under way. Every other row has it hidden and
                // its animation cleared, because rows are reused.
                if (isConnecting &&
                        clickDeviceScanBean != null &&
                        clickDeviceScanBean.getMacAddress().equals(lists.get(position).getMacAddress())
                ) {
                    holder.mImg_loading.setVisibility(View.VISIBLE);

                    // 开启加载动画
                    final Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading_animation);
                    holder.mImg_loading.startAnimation(operatingAnim);
                    if (Build.VERSION.SDK_INT <= 19) {
                        holder.mImg_loading.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                } else {
                    holder.mImg_loading.setVisibility(View.GONE);
                    holder.mImg_loading.clearAnimation();
                }
            }

            holder.mRl_recycleview_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while an attempt runs, so only one connection and one
                    // timeout are active at a time.
                    if (isConnecting) {
                        ToastUI.showLong(getString(R.string.connecting));
                        return;
                    }
                    if (lists.size() == 0)
                        return;
                    // position is the value from when this row was last bound;
                    // notifyDataSetChanged rebinds every row and refreshes it.
                    deviceScanBean = lists.get(position);

                    if (deviceScanBean == null || deviceScanBean.getBluetoothDevice() == null)
                        return;

                    stopScan();

                    // Any previous connection is dropped before connecting to the tapped device;
                    // results come back as EventBus events to onMessageEvent.
                    SppManager.getInstance().disconnect();
                    isConnecting = true;
                    SppManager.getInstance().connect(deviceScanBean.getBluetoothDevice());
                    mHandler.removeCallbacks(checkTimeOutRun);
                    // Replaces any pending timeout with a new one of 8000 ms.
                    mHandler.postDelayed(checkTimeOutRun, 8000);//8s超时
                    clickDeviceScanBean = deviceScanBean;
                    // Rebinding every row moves the spinner to the tapped device.
                    mAdapter.notifyDataSetChanged();

                }
            });

        }

        @Override
        public int getItemCount() {
            return lists.size();
        }

        /**
         * Removes rows whose MAC address matches the given device, checking indexes from 0 upward;
         * nothing is removed when the device is null.
         */
        public void setConnectList(DeviceScanBean deviceScanBean) {
            for (int i = 0; i < lists.size(); i++) {
                if (deviceScanBean != null && lists.get(i) != null && deviceScanBean.getMacAddress()
                        .equals(lists.get(i).getMacAddress())) {
                    lists.remove(i);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Copies the given list rather than keeping it, so later changes to the caller's list need
         * another setData.
         */
        public void setData(ArrayList<DeviceScanBean> bleDevices_New) {
            lists.clear();
            lists.addAll(bleDevices_New);
            notifyDataSetChanged();
        }

        private void logShow(String msg) {
            Log.e(TAG, msg);
        }
    }


}
