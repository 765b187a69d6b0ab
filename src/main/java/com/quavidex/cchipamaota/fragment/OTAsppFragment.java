/*
 * Runs a firmware upgrade from an Android screen over the input and output streams held by
 * UpgradeActivity. It lists local .bin files that match the connected device's type and have a
 * higher ROM number, checks the header of the chosen file, and streams the image to the device in
 * 16-byte blocks. On connection a listener thread (mRunnable) forwards raw replies through
 * EventBus until setDeviceRomVer and setDeviceVer receive the ROM and version replies;
 * setDeviceVer then fills the file list. Pressing upgrade loads the image into mFileBuffer, writes
 * the device address into it and starts a reader thread that parses device frames; executeThread
 * then sends an identify frame and starts OadTask and a one-second timer. OadTask sends blocks
 * from the shared mProgInfo cursor, while the device's block requests, handled in
 * GETOTANotifyData, move that cursor; mProgramming keeps every worker loop running.
 */
package com.quavidex.cchipamaota.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.activity.OnlineFilesActivity;
import com.quavidex.cchipamaota.activity.UpgradeActivity;
import com.quavidex.cchipamaota.adapter.OTAFileAdapter;
import com.quavidex.cchipamaota.bean.EventBusReportItem;
import com.quavidex.cchipamaota.bean.FileInfo;
import com.quavidex.cchipamaota.manager.DeviceCommand;
import com.quavidex.cchipamaota.manager.SppManager;
import com.quavidex.cchipamaota.utils.AppUtils;
import com.quavidex.cchipamaota.utils.Constants;
import com.quavidex.cchipamaota.utils.Conversion;
import com.quavidex.cchipamaota.utils.FileUnit;
import com.quavidex.cchipamaota.utils.OTAcrcCalcul;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class OTAsppFragment extends Fragment implements View.OnClickListener {
    private final String TAG = OTAsppFragment.class.getSimpleName();
    private TextView mTextViewFilePath, mTextViewFileVersion, tvDeviceVer, tvStatus, tvProgressInfo, mButtonFileList, tvUpgrade, tvAddress;
    private TextView tvDeviceRomVer, tvFileRomVer;
    private Uri mFilePath;

    private String mFilename;
    private byte[] mFileIndexBuffer;

    /**
     * Image buffers hold 1,048,576 bytes. loadFile stops reading at this size, and the highest
     * offset rewriteDataAndCRC writes, 0xFD015, still falls inside it.
     */
    private final static int FILE_BUFFER_SIZE = 1024 * 1024;
    private final static int FILE_BUFFER_SIZE_half = 528384;

    private static final int OAD_BLOCK_SIZE = 16;//新增的数据块大小
    /**
     * 2+2+2+2+16 = 24 bytes: header, opcode, length field, block index and one 16-byte data block,
     * matching the frame programBlock builds.
     */
    private static final int OAD_BUFFER_SIZE = 2 + 2 + 2 + 2 + OAD_BLOCK_SIZE;//新增的数据块buff大小 帧头+操作码+长度+块标识+块数据
    /**
     * Block size in bytes. Block n of the image starts at byte n*16, so the cursor in mProgInfo
     * keeps iBytes equal to iBlocks*16.
     */
    private static final int HAL_FLASH_WORD_SIZE = 16;//单位大小

    private ProgressBar mProgressBar;
    /**
     * Set by checkBinCorrect from header bytes 8..11: 1 or 2 for an accepted image, 0 otherwise.
     * Type 0 stops every upgrade path, and the type decides which version checks run.
     */
    private int OTAType = 0;

    private ListView mOTAListView;
    private ArrayList<String> mFileList;
    private HashMap<String, FileInfo> mOTAFileList = null;
    private OTAFileAdapter mOTAFileAdapter;
    /**
     * The mRunnable loop runs while this is false. It starts true, so no listener runs until
     * setOTAstatus(true). setDeviceVer, setGetVersionTimeout, onDestroyView and a read failure set
     * it back to true. It is volatile because the UI thread writes it and the listener thread
     * reads it.
     */
    private volatile boolean isTimeOut = true;
    /**
     * Set to 1 by executeThread. OadTask attempts a send only while this is positive.
     */
    private int mReadyToUpdate = 0;
    /**
     * Becomes true when programBlock finds every block sent and arms the 8-second timeout once.
     * The timeout runnable and each upgrade press clear it. cleanDisplay skips the Disconnect text
     * while it is true.
     */
    private boolean isOTADone = false;//用于表示整个bin文件上传结束
    private Handler mHandler;

    /**
     * Checked in programBlock before each write. executeThread and setBlockIndex set it to true.
     */
    private boolean canGo = false;
    /**
     * Lets the reader thread answer only the first identify reply with the 22-byte identify frame;
     * later replies post EventBusReportItem(11, 0L). Each upgrade press resets it, and the reader
     * thread clears it once the device version text is known.
     */
    private boolean first_in = true;

    /**
     * Set by GETOTANotifyData when the device first asks for block 0. OadTask sends nothing before
     * then, so the device's first request starts the transfer.
     */
    private boolean firstBlockRequested = false;//设备请求首包后为true
    /**
     * Filled by setDeviceRomVer from a reply such as "AB12-0105", which gives deviceType "AB12"
     * and deviceRom "0105". prepareData and checkRomVer need both before any file qualifies.
     */
    private String deviceType;
    private String deviceRom;//rom版本


    /**
     * programBlock posts this 8 seconds after the last block is sent. The reader thread removes it
     * when a 7-byte result frame arrives. If it fires, it clears isOTADone and posts
     * EventBusReportItem(15). mHandler is created on the UI thread, so it runs there.
     */
    private Runnable mTimeOutRunnable = new Runnable() {

        @Override
        public void run() {
            isOTADone = false;
            EventBus.getDefault().post(new EventBusReportItem(15));
        }
    };


    /**
     * The whole image as sent to the device. loadFile replaces it and rewriteDataAndCRC patches
     * it. programBlock reads it, and so do both identify frames, which carry its first 16 bytes.
     */
    private byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];//bin文件数据
    private byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];//准备写入的数据块

    private ImgHdr mFileImgHdr = new ImgHdr();
    private Timer mTimer = null;//计时器
    /**
     * Shared transfer cursor. OadTask advances it through programBlock and setBlockIndex, while
     * GETOTANotifyData moves it to whichever block the device requests.
     */
    private ProgInfo mProgInfo = new ProgInfo();//每一次操作保存的数据
    private TimerTask mTimerTask = null;//计时任务

    /**
     * Set by startProgramming and cleared by stopProgramming or by a failure in programBlock. The
     * reader thread, OadTask and programBlock each loop or act only while it is true, so clearing
     * it ends them after their current pass.
     */
    private volatile boolean mProgramming = false;//bin文件升级完成则为false

    private static final long TIMER_INTERVAL = 1000;//计时器间隔
    private int filelength;
    private int chooseFileLength = 0;

    private final static int SEND_INTERVAL = 2;//默认发送间隔
    private final int minDelayTimer = SEND_INTERVAL;//最小发送间隔
    /**
     * OadTask's sleep in ms after each send attempt. It starts at 2 and rises to at least 50 when
     * the device asks for a block again. It then drops by 1 for each block sent, so 48 blocks
     * after such a request it is back to 2.
     */
    private int DelayTimer = minDelayTimer;

    private String deviceVer;
    /**
     * Holds only the listener thread running mRunnable. The reader thread and OadTask threads are
     * not kept.
     */
    private Thread mThread;

    /**
     * Listener used before programming. While isTimeOut is false it polls available() on the
     * activity's input stream without sleeping, and posts each chunk it reads as
     * EventBusReportItem(12, bytes). An IOException, or a null activity or stream, sets isTimeOut
     * and ends the loop.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            while (!isTimeOut) {
                try {
                    int readcount = ((UpgradeActivity) getActivity()).getInputStream().available();//可读取的字节数
                    if (readcount > 0) {
                        byte[] msgBuffer = new byte[readcount];
                        ((UpgradeActivity) getActivity()).getInputStream().read(msgBuffer, 0, readcount);
                        Log.e(TAG, "msgBuffer: " + AppUtils.byteArrayToString(msgBuffer));
                        EventBus.getDefault().post(new EventBusReportItem(12, msgBuffer));
                    }
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                    isTimeOut = true;
                }
            }
            Log.e(TAG, "");
        }
    };

    //内部类文件信息
    private class ImgHdr {
        long ver = 0xFFFFFFFF;//ver the most important one
        long len = 0xFFFFFFFF;//len the most  important one
        long rom_ver = 0xFFFFFFFF;//rom_ver
        byte[] uid = new byte[4];   // User-defined Image Identification ,the program OAD USE ABBR
    }

    //每次操作写入flash的大小信息
    private class ProgInfo {
        long iBytes = 0;            //number of bytes sent
        long iBlocks = 0;           //number of blocks sent
        long nBlocks = 0;           //total number of blocks
        int iTimeElapsed = 0;       //number of ms elapsed

        //nBlocks写入块的总数，取自文件头中的len
        void reset() {
            iBytes = 0;
            iBlocks = 0;
            iTimeElapsed = 0;
            nBlocks = mFileImgHdr.len / 1;
        }
    }

    //计时任务，累加已用时间
    private class ProgTimerTask extends TimerTask {
        ProgTimerTask() {
        }

        public void run() {
            mProgInfo.iTimeElapsed += TIMER_INTERVAL;
        }
    }


    //内部类
    private class OadTask implements Runnable {
        long elapsed = 0;

        @Override
        public void run() {
            // Each pass sleeps 2 ms, then sends a burst of up to 10 blocks, sleeping DelayTimer ms
            // after each attempt. elapsed adds up those sleeps so the stats refresh about once a
            // second; for example, 1010 ms wraps to 10.
            while (mProgramming) {
                try {
                    elapsed = elapsed + SEND_INTERVAL;
                    Thread.sleep(SEND_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The burst runs only after the device has requested block 0. sent counts only
                // blocks attempted, so while mReadyToUpdate is 0 the burst keeps sleeping until
                // mProgramming or firstBlockRequested changes.
                for (int sent = 0; sent < 10 & mProgramming && firstBlockRequested; ) {
                    if (mReadyToUpdate > 0) {
                        programBlock();
                        sent++;
                        if (DelayTimer > SEND_INTERVAL) {
                            DelayTimer--;
                        }
                    }
                    try {
                        //累计已等待的时间，满1000ms刷新一次显示
                        elapsed = elapsed + DelayTimer;
                        Thread.sleep(DelayTimer);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // displayStats touches views, so it is posted to the UI thread. A null activity
                // after detaching is caught instead of ending the thread.
                if (elapsed >= 1000) {
                    elapsed = elapsed % 1000;
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayStats();
                            }
                        });

                    } catch (NullPointerException e) {
                        Log.e(TAG, "something wrong 2");
                    }
                }
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Upgrade starts disabled and is enabled once a valid file is chosen. The Handler is
        // created here on the UI thread, so mTimeOutRunnable runs there.
        View view = inflater.inflate(R.layout.fragment_spp_ota, container, false);
        mOTAListView = view.findViewById(R.id.lv_files);
        tvProgressInfo = view.findViewById(R.id.tw_info);
        mProgressBar = view.findViewById(R.id.pb_progress);

        tvUpgrade = view.findViewById(R.id.tv_upgrade);
        mButtonFileList = view.findViewById(R.id.tv_online);
        tvDeviceVer = view.findViewById(R.id.tv_DeviceVersion);
        mTextViewFileVersion = view.findViewById(R.id.tv_OTAVersion);
        mTextViewFilePath = view.findViewById(R.id.tv_file_path);
        tvAddress = view.findViewById(R.id.tv_address);
        tvAddress.setText(SppManager.getInstance().getAddress());
        tvStatus = view.findViewById(R.id.tv_status);
        tvStatus.setText(SppManager.getInstance().isConnected() ? "Connected" : "DisConnected");

        tvDeviceRomVer = view.findViewById(R.id.tv_DeviceRomVersion);
        tvFileRomVer = view.findViewById(R.id.tv_OTARomVersion);


        mButtonFileList.setOnClickListener(this);
        tvUpgrade.setOnClickListener(this);
        tvUpgrade.setEnabled(false);
        mHandler = new Handler();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A listed file can be picked only while not programming and while connected.
        // getFileVersion reads its header, and only a valid image enables the upgrade button.
        mOTAListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mProgramming && ((UpgradeActivity) getActivity()).getConnectStatus()) {
                    mOTAFileAdapter.notifyDataSetChanged();
                    mOTAFileAdapter.setSelectedPosition(position);
                    String name = mOTAFileAdapter.getCheckedFileName();
                    String otaFilePath = FileUnit.getOTAFilePath() + "/" + name;

                    if (getFileVersion(otaFilePath)) {
                        mTextViewFilePath.setText(mOTAFileAdapter.getCheckedFileName());
                        if (!tvUpgrade.isEnabled()) {
                            tvUpgrade.setEnabled(true);
                        }
                    } else {
                        mOTAFileAdapter.notifyDataSetChanged();
                    }
                } else {
                    if(!((UpgradeActivity)getActivity()).getConnectStatus()){
                        Toast.makeText(getContext(), "connet device first", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(getContext(), "Upgrading", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Rebuilds mFileList and mOTAFileList from the OTA directory. A file qualifies when it ends in
     * .bin, its name contains deviceType, its lower-cased name does not contain
     * getArea(deviceVer), and the ROM number from checkRomVer is greater than deviceRom; for
     * example, file ROM 0106 against device 0105 qualifies because 106 > 105. A name without a
     * numeric ROM part, or a null deviceRom, throws NumberFormatException, and that file is
     * skipped.
     */
    private void prepareData() {
        mOTAFileList = new HashMap<>();
        File file = new File(FileUnit.getOTAFilePath());
        mFileList = new ArrayList<>();
        if (file.listFiles() != null) {
            int length = file.listFiles().length;
            for (int i = 0; i < length; i++) {
                File otaFile = file.listFiles()[i];
                FileInfo fileInfo = new FileInfo(otaFile.toString(), otaFile.getName());
                if (fileInfo.getFileName().endsWith(".bin") && !TextUtils.isEmpty(deviceType) && !(fileInfo.getFileName().toLowerCase().contains(getArea(deviceVer)))
                        && fileInfo.getFileName().contains(deviceType)) {
                    try {
                        int fileRomCode = Integer.valueOf(checkRomVer(fileInfo.getFileName()));
                        int deviceRomCode = Integer.valueOf(deviceRom);
                        if (fileRomCode > deviceRomCode) {
                            mFileList.add(fileInfo.getFileName());
                            mOTAFileList.put(otaFile.getName(), fileInfo);
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "prepareData: " + e);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            // Sends the device area, type and ROM to OnlineFilesActivity. Its result comes back in
            // onActivityResult.
            case R.id.tv_online:
                if (!mProgramming && ((UpgradeActivity)getActivity()).getConnectStatus()) {
                    if (!mProgramming) {
                        intent = new Intent(getActivity(), OnlineFilesActivity.class);
                        intent.putExtra(Constants.INTENT_DEVICE_AREA, getArea(tvDeviceVer.getText().toString()));
                        intent.putExtra(Constants.INTENT_DEVICE_TYPE, deviceType);
                        intent.putExtra(Constants.INTENT_ROM_VERSION, deviceRom);
                        startActivityForResult(intent, Constants.REQUESTCODE_FILE);
                    }
                } else {
                    if(!((UpgradeActivity)getActivity()).getConnectStatus()){
                        Toast.makeText(getContext(), "connet device first", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(getContext(), "Updateing", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_upgrade:
                // Each press resets the handshake state: the reader thread answers the first
                // identify reply again, and OadTask waits for a new block-0 request.
                firstBlockRequested = false;
                first_in = true;
                isOTADone = false;
                String otaFileName;
                String otaPath;

                //优先使用列表中选中的文件
                if (mOTAFileAdapter.getCheckedFileName() != null) {
                    otaFileName = mOTAFileAdapter.getCheckedFileName();
                    otaPath = FileUnit.getOTAFilePath() + "/" + otaFileName;
                    Log.e(TAG, otaPath);

                    //设备版本为0000时不能升级，否则判断rom和版本
                    if (tvDeviceVer.getText().toString().equals("0000")) {
                        Toast.makeText(getContext(), "Confirm that the device is in the upgrade state", Toast.LENGTH_SHORT).show();
                    } else {
                        // A type 2 image is refused when the device version text equals the file
                        // version. Type 1 needs a different version and an identical ROM string.
                        // executeThread repeats these checks before sending anything.
                        if (OTAType == 2 && (tvDeviceVer.getText().toString().equals(mTextViewFileVersion.getText().toString()))) {
                            Toast.makeText(getContext(), "rom version the same", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (OTAType == 1) {
                            if (tvDeviceVer.getText().toString().equals(mTextViewFileVersion.getText().toString())) {
                                Toast.makeText(getContext(), "version the same", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (!(tvFileRomVer.getText().toString().equals(tvDeviceRomVer.getText().toString()))) {
                                Toast.makeText(getContext(), "rom version not the same", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // Type 0 means checkBinCorrect rejected the header, so the press then does
                        // nothing.
                        if (OTAType != 0) {
                            if (loadFile(otaPath)) {
                                mProgressBar.setProgress(0);
                                tvUpgrade.setEnabled(false);
                                startProgramming();
                            } else {
                                Toast.makeText(getContext(), "load file fail", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                    }
                } else {
                    // With no list selection, a non-empty path label shows that setOutSideFileData
                    // accepted a file, which loadFile() then reads from mFilePath.
                    if (mTextViewFilePath.getText().length() > 0) {

                        // For a file picked by URI, type 2 is refused when the ROM labels match.
                        if (OTAType == 2 && (tvFileRomVer.getText().toString().equals(tvDeviceRomVer.getText().toString()))) {
                            Toast.makeText(getContext(), "rom version the same", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (OTAType == 1) {
                            if (tvDeviceVer.getText().toString().equals(mTextViewFileVersion.getText().toString())) {
                                Toast.makeText(getContext(), "version the same", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (!(tvFileRomVer.getText().toString().equals(tvDeviceRomVer.getText().toString()))) {
                                Toast.makeText(getContext(), "rom version not the same", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        if (OTAType != 0) {
                            if (loadFile()) {
                                mProgressBar.setProgress(0);
                                tvUpgrade.setEnabled(false);
                                startProgramming();
                            } else {
                                Toast.makeText(getContext(), "load file fail", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else {
                        Toast.makeText(getContext(), "Choose a file first", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
        }
    }

    /**
     * "6630" gives "eu", "6631" gives "us", and anything else gives "". A null version gives ""
     * too, because equals is called on the literal.
     */
    private String getArea(final String version) {
        String area;
        if ("6630".equals(version)) {
            area = "eu";
        } else if ("6631".equals(version)) {
            area = "us";
        } else {
            area = "";
        }
        return area;
    }

    //十六进制字符串转字节数组
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    //重新写入数据和CRC校验
    private void rewriteDataAndCRC() {

        String deviceName = SppManager.getInstance().getName();
        String addr = SppManager.getInstance().getAddress().replaceAll(":", "");//取掉冒号；


        if (addr.length() == 12) {
            String replaceStr = addr.substring(8, 12);
            Log.e(TAG, "replaceStr: " + replaceStr);
            deviceName = deviceName.replaceAll(replaceStr, "");
            Log.e(TAG, "deviceName: " + deviceName + ";");
            if (deviceName.endsWith(" ")) {
                deviceName = deviceName.substring(0, deviceName.length() - 1);
            }
            Log.e(TAG, "deviceName: " + deviceName + ";");
        }


        if (!TextUtils.isEmpty(deviceName)) {
            if (addr.length() == 12) {
                // The address bytes are stored reversed: addrBuffer[0] (0xAA in the example) goes
                // to the offset ending in 015, and addrBuffer[5] to the one ending in 010.
                byte[] addrBuffer = hexStringToByteArray(addr);
                // Image byte 4, the low byte of the file version, picks the 0x...C010 or 0x...D010
                // block. A filelength above 530000 picks the 0xF... offsets over the 0x7... ones.
                // Any other byte-4 value leaves the image untouched and skips OTAcrcCalcul.
                // filelength is the length measured when getFileVersion or loadFile() last looked
                // at the file.
                if (mFileBuffer[4] == 48) {
                    if (filelength > 530000) {
                        mFileBuffer[0xFC015] = addrBuffer[0];
                        mFileBuffer[0xFC014] = addrBuffer[1];
                        mFileBuffer[0xFC013] = addrBuffer[2];
                        mFileBuffer[0xFC012] = addrBuffer[3];
                        mFileBuffer[0xFC011] = addrBuffer[4];
                        mFileBuffer[0xFC010] = addrBuffer[5];
                    } else {
                        mFileBuffer[0x7C015] = addrBuffer[0];//按倒序写入MAC地址
                        mFileBuffer[0x7C014] = addrBuffer[1];
                        mFileBuffer[0x7C013] = addrBuffer[2];
                        mFileBuffer[0x7C012] = addrBuffer[3];
                        mFileBuffer[0x7C011] = addrBuffer[4];
                        mFileBuffer[0x7C010] = addrBuffer[5];
                    }
                    new OTAcrcCalcul(mFileBuffer, true, chooseFileLength);
                } else if (mFileBuffer[4] == 49) {
                    if (filelength > 530000) {
                        Log.e(TAG, "");
                        mFileBuffer[0xFD015] = addrBuffer[0];//按倒序写入MAC地址
                        mFileBuffer[0xFD014] = addrBuffer[1];
                        mFileBuffer[0xFD013] = addrBuffer[2];
                        mFileBuffer[0xFD012] = addrBuffer[3];
                        mFileBuffer[0xFD011] = addrBuffer[4];
                        mFileBuffer[0xFD010] = addrBuffer[5];
                    } else {
                        Log.e(TAG, "");
                        mFileBuffer[0x7D015] = addrBuffer[0];
                        mFileBuffer[0x7D014] = addrBuffer[1];
                        mFileBuffer[0x7D013] = addrBuffer[2];
                        mFileBuffer[0x7D012] = addrBuffer[3];
                        mFileBuffer[0x7D011] = addrBuffer[4];
                        mFileBuffer[0x7D010] = addrBuffer[5];
                    }

                    new OTAcrcCalcul(mFileBuffer, true, chooseFileLength);
                }
            } else {
                Toast.makeText(getActivity(), "address error", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(getActivity(), "wrong device name", Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * 开始文档区数据包操作
     */
    private void startProgramming() {
        // The order matters here. The listener thread is stopped before the reader thread starts,
        // so only one thread reads the input stream. mProgInfo is reset from the header loadFile
        // has just parsed. The image is patched before any of it is sent.
        mProgramming = true;
        DelayTimer = minDelayTimer;
        if (mThread != null && mThread.isAlive()) {
            isTimeOut = true;
            mThread.interrupt();
        }

        //重置数据结构,开始传输数据
        mProgInfo.reset();
        rewriteDataAndCRC();

        // Reader thread for the programming phase. It reads only when more than 7 bytes, or
        // exactly 7, are available, and dispatches on bytes 2 and 3 of the frame.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "bbb thread start");
                while (mProgramming) {
                    try {
                        int readcount = ((UpgradeActivity) getActivity()).getInputStream().available();
                        if (readcount > 7) {
                            byte[] msg = new byte[readcount];//局部变量随着函数的生命周期而定
                            ((UpgradeActivity) getActivity()).getInputStream().read(msg, 0, readcount);
                            StringBuilder builder = new StringBuilder(msg.length);
                            for (byte byteChar : msg) {
                                builder.append(String.format("", byteChar));
                            }
                            Log.e(TAG, builder.toString());
                            // Bytes 2 and 3 equal to 5 and 16 mark a block request for
                            // GETOTANotifyData; 1 and 16 mark the reply to an identify frame.
                            if (msg[2] == 5 && msg[3] == 16) {
                                GETOTANotifyData(msg);
                            } else if (msg[2] == 1 && msg[3] == 16) {
                                if (first_in) {
                                    Log.e(TAG, "first receive");
                                    // Answers with a 22-byte identify frame: two fixed header
                                    // bytes, opcode 1/16, length 16 in bytes 4-5, then the first
                                    // 16 image bytes. This is the same frame executeThread sends.
                                    byte[] ota_identify = new byte[22];
                                    ota_identify[0] = -115;
                                    ota_identify[1] = -123;
                                    ota_identify[2] = 1;
                                    ota_identify[3] = 16;
                                    ota_identify[4] = 16;
                                    ota_identify[5] = 0;
                                    System.arraycopy(mFileBuffer, 0, ota_identify, 6, 16);
                                    if (tvDeviceVer.getText().length() != 0) {
                                        first_in = false;
                                    }
                                    EventBus.getDefault().post(new EventBusReportItem(12, msg));
                                    ((UpgradeActivity) getActivity()).writeOTAIdentify(ota_identify);
                                } else {
                                    Log.e(TAG, "receive twice");
                                    EventBus.getDefault().post(new EventBusReportItem(11, 0L));
                                }
                            }
                        } else if (readcount == 7) {
                            byte[] msg = new byte[readcount];
                            ((UpgradeActivity) getActivity()).getInputStream().read(msg, 0, readcount);
                            if (msg[6] == 1) {
                                EventBus.getDefault().post(new EventBusReportItem(11, 1L));
                                mHandler.removeCallbacks(mTimeOutRunnable);
                            } else {
                                EventBus.getDefault().post(new EventBusReportItem(11, 0L));
                                mHandler.removeCallbacks(mTimeOutRunnable);
                            }
                        }
                    } catch (IOException | NullPointerException e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new EventBusReportItem(9, 0L));
                        break;
                    }
                }

                Log.e(TAG, "bbb thread done");
            }
        }).start();

        //已获取设备版本时直接开始升级，否则先发送空的识别命令
        if (tvDeviceVer.getText().length() != 0) {
            executeThread();
        } else {
            ((UpgradeActivity) getActivity()).writeOTAIdentify(new byte[]{});
        }
    }

    /**
     * 对mProgInfo数据进行操作，然后不断写入数据包到指定的特征值
     */
    private synchronized void programBlock() {

        // Called from OadTask. It is synchronized with GETOTANotifyData, so a block request cannot
        // move the cursor between reading iBytes and advancing it.
        if (!mProgramming) {
            return;
        }

        // The frame for block n is header 0x8d 0x85, opcode 0x05 0x10, length 0x0012 = 18 (2 index
        // bytes plus 16 data bytes), the index split by Conversion.loUint16 and hiUint16, then
        // image bytes n*16..n*16+15. For example, block 300 takes its data from offset 4800.
        if ((mProgInfo.iBlocks) < mProgInfo.nBlocks) {
            mOadBuffer = new byte[OAD_BUFFER_SIZE];//每次写入前重置缓冲区
            mOadBuffer[0] = (byte) 0x8d;
            mOadBuffer[1] = (byte) 0x85;
            mOadBuffer[2] = 0x05;//OTA数据包
            mOadBuffer[3] = 0x10;
            mOadBuffer[4] = 0x12;//数据长度 0x0012
            mOadBuffer[5] = 0x00;
            mOadBuffer[6] = Conversion.loUint16(mProgInfo.iBlocks);//块标识
            mOadBuffer[7] = Conversion.hiUint16(mProgInfo.iBlocks);
            System.arraycopy(mFileBuffer, (int) (mProgInfo.iBytes), mOadBuffer, 8, HAL_FLASH_WORD_SIZE);
            try {
                if (((UpgradeActivity) getActivity()).getOutStream() != null && canGo) {
                    // The cursor moves here only after a successful write. A failed write leaves
                    // iBlocks unchanged, so the same block is sent on the next attempt.
                    if (((UpgradeActivity) getActivity()).writeOTABlock(mOadBuffer, OAD_BUFFER_SIZE)) {
                        setBlockIndex(1);//写入成功后更新到下一包
                    }
                }
            } catch (NullPointerException e) {
                mProgramming = false;
                Log.e(TAG, e.toString());
                Toast.makeText(getActivity(), "something wrong", Toast.LENGTH_SHORT).show();
            }
        } else {
            //正常情况是操作到最后一包了，需要手动校验
            if (!isOTADone) {//初次发送完成后，如果设备未进行数据处理，需启动一次超时机制
                // Runs the first time the cursor reaches nBlocks. A 7-byte result frame cancels
                // the timeout, and isOTADone stops later passes from arming it again.
                isOTADone = true;
                mHandler.removeCallbacks(mTimeOutRunnable);
                mHandler.postDelayed(mTimeOutRunnable, 8000L);
            }
        }

        // Shows the final numbers once programming has stopped, for example after the
        // null-activity failure above.
        if (!mProgramming) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayStats();
                    }
                });

            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }


    //停止所有流程
    private void stopProgramming() {
        // Cancels the elapsed-time timer and clears mProgramming. The reader thread and OadTask
        // see the flag on their next loop check; they are not interrupted.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimerTask = null;
        mProgramming = false;
    }

    /**
     * Nothing is shown until one full second has been counted. Example: 5000 ms elapsed, iBytes
     * 8000, len 2000 and 500 of 2000 blocks sent give (8000/5)/1000 = 1.6 kB/s, 25.0 percent, and
     * 32000/8000*5 - 5 = 15 seconds remaining.
     */
    private void displayStats() {

        int elapsedSec = mProgInfo.iTimeElapsed / 1000;

        if (elapsedSec > 0) {
            float kbPerSec;
            float secRemaining;
            float percent;

            // iBytes / elapsedSec is long division done before scaling, so the rate is based on
            // whole bytes per second.
            kbPerSec = (mProgInfo.iBytes / elapsedSec) / 1000.0f;
            secRemaining = (float) (mFileImgHdr.len * HAL_FLASH_WORD_SIZE) / mProgInfo.iBytes;
            secRemaining = (secRemaining * elapsedSec) - elapsedSec;

            percent = (mProgInfo.iBlocks * 100.0f) / mProgInfo.nBlocks;

            DecimalFormat formatPercent = new DecimalFormat(".0");
            DecimalFormat formatKBPerSec = new DecimalFormat(".00");
            String statusText;
            if (percent == 0) {
                statusText = String.format("Transmitted: %s  Remaining: %dSec", "0%", 0);
            } else {
                statusText = String.format("Transmitted: %s  Remaining: %dSec", formatPercent.format(percent) + "%", (int) secRemaining);
            }
            if (kbPerSec == 0) {
                statusText += String.format("", "0");
            } else {
                statusText += String.format("", formatKBPerSec.format(kbPerSec));
            }
            tvProgressInfo.setText(statusText);
        }
    }

    /**
     * Clears the version, ROM and path labels after disconnection. The progress text becomes
     * "Disconnect" unless the last transfer had sent every block.
     */
    public void cleanDisplay() {
        if (!isOTADone) {
            tvProgressInfo.setText("Disconnect");
        }
        mOTAFileAdapter.notifyDataSetChanged();
        mTextViewFileVersion.setText("");
        tvDeviceVer.setText("");
        tvFileRomVer.setText("");
        tvDeviceRomVer.setText("");
        mTextViewFilePath.setText("");
        mProgressBar.setProgress(0);

    }

    public void resetDisplay() {
        tvProgressInfo.setText("");
        mProgressBar.setProgress(0);
    }


    //*******************************************************************************************************
    //收到消息的处理，暂时没有校验异常的操作
    public synchronized void GETOTANotifyData(byte[] msg) {
        long blockReq = Conversion.buildUint16(msg[7], msg[6]);//实际获取块标识

        Log.e(TAG, "get back data blockReq: " + blockReq + ", nBlocks:" + mProgInfo.nBlocks);

        // Indices above nBlocks, or whose byte offset would pass the buffer end, are logged and
        // ignored.
        if (blockReq < 0 || blockReq > mProgInfo.nBlocks
                || blockReq * HAL_FLASH_WORD_SIZE > mFileBuffer.length) {
            Log.e(TAG, "blockReq out of range: " + blockReq);
            return;
        }

        // A request equal to nBlocks while programming is only logged, and the cursor stays where
        // it is.
        if ((mProgInfo.nBlocks == blockReq) && mProgramming) {
            //所有的包都已请求完毕
            Log.e(TAG, "nBlock " + mProgInfo.nBlocks + " iBlock " + mProgInfo.iBlocks + "ready to stop OTA");
        } else {
            // The first block-0 request opens OadTask's burst loop at offset 0. Any other request,
            // including a repeated block 0, is treated as a resend: request 120, for example, sets
            // iBytes to 1920 and raises DelayTimer to at least 50 ms.
            if ((blockReq == 0) && !firstBlockRequested) {//每次开始，设置进来
                firstBlockRequested = true;
                mProgInfo.iBlocks = blockReq;
                mProgInfo.iBytes = mProgInfo.iBlocks * HAL_FLASH_WORD_SIZE;
            } else {
                mProgInfo.iBlocks = blockReq;
                mProgInfo.iBytes = mProgInfo.iBlocks * HAL_FLASH_WORD_SIZE;
                if (DelayTimer < 50) {
                    DelayTimer = 50;
                }
            }
        }
    }

    /**
     * Builds the version text from bytes 7 then 6 in hex; for example, 0x01 and 0x23 give "0123".
     * The upgrade checks compare this text with the file version label. It also stops the
     * listener, resumes an upgrade that startProgramming began without a known version, and
     * rebuilds the file list. setDeviceRomVer must have set deviceType and deviceRom first for any
     * file to appear.
     */
    public void setDeviceVer(byte[] msg) {
        StringBuilder builder = new StringBuilder(msg.length);
        builder.append(String.format("%02X", msg[7]));
        builder.append(String.format("%02X", msg[6]));
        Log.e(TAG, "version " + builder.toString());
        deviceVer = builder.toString();
        tvDeviceVer.setText(deviceVer);
        ((UpgradeActivity)getActivity()).removeGetVersionTrigger();
        isTimeOut = true;
        if (mProgramming) {
            executeThread();
        }

        //筛选升级包并刷新列表
        prepareData();
        mOTAFileAdapter = new OTAFileAdapter(getContext(), mOTAFileList, mFileList);
        mOTAListView.setAdapter(mOTAFileAdapter);
    }

    /**
     * Splits the reply text on "-": "AB12-0105" sets deviceType "AB12" and deviceRom "0105". Text
     * without a dash leaves the previous values. In both cases it then sends the version query
     * from DeviceCommand.
     */
    public void setDeviceRomVer(byte[] msg) {
        String romver = new String(msg);
        Log.e(TAG, "setDeviceRomVer: " + romver);
        String[] split = romver.split("-");
        if (split.length >= 2) {
            deviceType = split[0];
            deviceRom = split[1];

            tvDeviceRomVer.setText(deviceRom);
        }
        ((UpgradeActivity) getActivity()).writeOTAIdentify(DeviceCommand.get3266DeviceVersion());
    }

    /**
     * Reads up to 1 MiB of a local file into mFileIndexBuffer, records filelength from
     * available(), and rejects files of 16 bytes or fewer. For a valid header it shows the file
     * version from bytes 5 then 4 in hex (0x02 and 0x10 give "0210") and the ROM text parsed from
     * the path. checkBinCorrect also sets OTAType here.
     */
    private boolean getFileVersion(String filePath) {
        mFileIndexBuffer = new byte[FILE_BUFFER_SIZE];
        try {
            File file = new File(filePath);
            InputStream ins = new FileInputStream(file);//根据路径创建文件流
            filelength = ins.available();//获取文件长度
            if (filelength > 530000) {
                Log.e(TAG, "" + String.valueOf(filelength));
            } else {
                Log.e(TAG, "" + String.valueOf(filelength));
            }
            if (ins.available() <= HAL_FLASH_WORD_SIZE) {//头部剩余长度不小于16字节 表示OAD的数据信息
                ins.close();//关闭文件流
                return false;
            }
            ins.read(mFileIndexBuffer, 0, FILE_BUFFER_SIZE);

            ins.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return false;
        }
        if (checkBinCorrect()) {
            StringBuilder builder = new StringBuilder(5);
            builder.append(String.format("%02X", mFileIndexBuffer[5]));
            builder.append(String.format("%02X", mFileIndexBuffer[4]));
            Log.e(TAG, "file version " + builder.toString());
            mTextViewFileVersion.setText(builder.toString());
            tvFileRomVer.setText(checkRomVer(filePath));
            return true;
        } else {
            Toast.makeText(getContext(), "not a correct bin", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Does the same checks for a file picked by URI, but reads only the first 16 bytes, which
     * cover the type bytes 8..11 and the version bytes. The ROM text is parsed from the URI
     * string.
     */
    private boolean getFileVersion() {
        mFileIndexBuffer = new byte[HAL_FLASH_WORD_SIZE];
        try {
            InputStream ins = getActivity().getContentResolver().openInputStream(mFilePath);
            filelength = ins.available();
            if (filelength > 530000) {
                Log.e(TAG, "");
            } else {
                Log.e(TAG, "");
            }
            if (ins.available() <= HAL_FLASH_WORD_SIZE) {//头部剩余长度不小于16字节 表示OAD的数据信息
                ins.close();
                return false;
            }
            ins.read(mFileIndexBuffer, 0, HAL_FLASH_WORD_SIZE);
            ins.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return false;
        }
        if (checkBinCorrect()) {
            StringBuilder builder = new StringBuilder(5);
            builder.append(String.format("%02X", mFileIndexBuffer[5]));
            builder.append(String.format("%02X", mFileIndexBuffer[4]));
            Log.e(TAG, "file version" + builder.toString());
            mTextViewFileVersion.setText(builder.toString());
            tvFileRomVer.setText(checkRomVer(mFilePath.toString()));
            return true;
        } else {
            Toast.makeText(getContext(), "not a correct bin", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Finds deviceType in the path and returns the text between the next "-" and the following
     * "_". With deviceType "AB12", ".../AB12-0105_v2.bin" gives "0105". It returns "" when
     * deviceType is null, is missing from the path, or no such part exists.
     */
    private String checkRomVer(String filePath) {
        int index = deviceType == null ? -1 : filePath.indexOf(deviceType);
        if (index < 0) {
            return "";
        }
        String substring = filePath.substring(index);
        String[] split = substring.split("-");
        if (split.length >= 2 && split[1].contains("_")) {
            String s = split[1];

            int underscoreIndex = s.indexOf("_");
            return s.substring(0, underscoreIndex);
        }


        return "";
    }


    /**
     * Reads the URI's content into a fresh 1 MiB buffer in a loop until the stream ends or the
     * buffer is full, so chooseFileLength and filelength are the bytes actually read, at most
     * 1,048,576. It then parses the header into mFileImgHdr, which startProgramming needs for
     * nBlocks.
     */
    private boolean loadFile() {
        try {
            InputStream ins = getActivity().getContentResolver().openInputStream(mFilePath);
            mFileBuffer = new byte[FILE_BUFFER_SIZE];
            chooseFileLength = 0;
            int count;
            while ((count = ins.read(mFileBuffer, chooseFileLength, mFileBuffer.length - chooseFileLength)) > 0) {
                chooseFileLength += count;
            }
            filelength = chooseFileLength;
            Log.e(TAG, "avaible" + String.valueOf(ins.available()));
            ins.close();
        } catch (IOException e) {
            return false;
        }
        mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
        mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);
        mFileImgHdr.rom_ver = Conversion.buildUint16(mFileBuffer[15], mFileBuffer[14]);
        System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);
        displayStats();
        return true;
    }

    /**
     * Local-file version: chooseFileLength comes from available(), and one read fills the buffer.
     * filelength keeps the value getFileVersion(String) measured when the file was selected.
     */
    private boolean loadFile(String fileName) {
        try {
            InputStream ins = new FileInputStream(new File(fileName));//根据路径创建文件流

            mFileBuffer = new byte[FILE_BUFFER_SIZE];

            chooseFileLength = ins.available();
            ins.read(mFileBuffer, 0, mFileBuffer.length);
            Log.e(TAG, "avaible" + String.valueOf(ins.available()));
            ins.close();


        } catch (IOException e) {
            return false;
        }
        mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
        mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);
        mFileImgHdr.rom_ver = Conversion.buildUint16(mFileBuffer[15], mFileBuffer[14]);
        System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);
        displayStats();
        return true;
    }


    /**
     * Accepts a file picked by URI. With a valid header the label shows the given text and upgrade
     * is enabled; otherwise mFilePath and the file labels are cleared and upgrade is disabled.
     */
    public void setOutSideFileData(String uri, Uri path) {
        mFilePath = path;
        mOTAFileAdapter.notifyDataSetChanged();
        if (getFileVersion()) {
            mTextViewFilePath.setText(uri);
            if (!tvUpgrade.isEnabled()) {
                tvUpgrade.setEnabled(true);
            }
        } else {
            mFilePath = null;
            Toast.makeText(getContext(), "not a correct bin", Toast.LENGTH_SHORT).show();
            mTextViewFileVersion.setText("");
            tvFileRomVer.setText("");
            mTextViewFilePath.setText("");
            if (tvUpgrade.isEnabled()) {
                tvUpgrade.setEnabled(false);
            }
        }
    }

    //根据文件头第8~11字节判断OTA类型
    public boolean checkBinCorrect() {
        byte[] legalBuffer = new byte[4];
        System.arraycopy(mFileIndexBuffer, 8, legalBuffer, 0, 4);
        StringBuilder builder = new StringBuilder(5);
        builder.append(String.format("", legalBuffer[0]));
        builder.append(String.format("", legalBuffer[1]));
        builder.append(String.format("", legalBuffer[2]));
        builder.append(String.format("", legalBuffer[3]));
        Log.e(TAG, builder.toString());
        if (legalBuffer[0] == 66 && legalBuffer[1] == 66 && legalBuffer[2] == 66 && legalBuffer[3] == 66) {
            OTAType = 1;
            return true;
        } else if (legalBuffer[0] == 83 && legalBuffer[1] == 83 && legalBuffer[2] == 83 && legalBuffer[3] == 83) {
            OTAType = 2;
            return true;
        } else {
            OTAType = 0;
            return false;
        }
    }


    /**
     * 接受校验到数据包，然后更新下一包的进度index
     *
     * @param result
     */
    public void setBlockIndex(int result) {
        if (mProgramming) {
            try {
                if (result == 1) {
                    canGo = true;//当前包处理完毕才能进行下一包的操作，避免校验和乱掉了。
                    if (mProgInfo.iBlocks < mProgInfo.nBlocks) {
                        mProgInfo.iBlocks++;//更新包的数量
                        mProgInfo.iBytes += HAL_FLASH_WORD_SIZE;//更新地址，每次操作的偏移地址
                        mProgressBar.setProgress((short) (mProgInfo.iBlocks * 100 / mProgInfo.nBlocks));//进度条就是包一片一片的传
                    }
                } else {
                    canGo = true;//现在错误也执行循环，一直监控，其实就是重发
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }

        }
    }

    /**
     * On connect it replaces any running listener with a new thread and calls
     * letGetVersionTrigger. isTimeOut is cleared before the new thread starts, or its loop would
     * exit at once. On disconnect it disables upgrade and stops programming.
     */
    public void setOTAstatus(boolean connectCondition) {
        if (connectCondition) {
            if (mThread != null && mThread.isAlive()) {
                isTimeOut = true;
                mThread.interrupt();
            }
            ((UpgradeActivity)getActivity()).letGetVersionTrigger();
            isTimeOut = false;
            mThread = new Thread(mRunnable);
            mThread.start();
        } else {
            tvUpgrade.setEnabled(false);
            stopProgramming();
        }
    }

    /**
     * The listener loop ends on its next check.
     */
    public void setGetVersionTimeout() {
        isTimeOut = true;
    }

    /**
     * Starts the transfer. It repeats the type and version checks, posting EventBusReportItem(13,
     * 0L) on refusal, then sends the identify frame, opens the OadTask gates, starts OadTask and
     * restarts the one-second timer. startProgramming calls it directly, or setDeviceVer calls it
     * once the version is known.
     */
    public void executeThread() {
        if (OTAType == 2 && (tvDeviceVer.getText().toString().equals(mTextViewFileVersion.getText().toString()))) {
            Toast.makeText(getContext(), "rom version the same", Toast.LENGTH_SHORT).show();
            EventBus.getDefault().post(new EventBusReportItem(13, 0L));
            return;
        }
        if (OTAType == 1) {
            if (tvDeviceVer.getText().toString().equals(mTextViewFileVersion.getText().toString())) {
                Toast.makeText(getContext(), "version the same", Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new EventBusReportItem(13, 0L));
                return;
            }
            if (!(tvFileRomVer.getText().toString().equals(tvDeviceRomVer.getText().toString()))) {
                Toast.makeText(getContext(), "rom version not the same", Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new EventBusReportItem(13, 0L));
                return;
            }
        }
        if (OTAType == 0) {
            return;
        }
        byte[] ota_identify = new byte[22];
        ota_identify[0] = -115;
        ota_identify[1] = -123;
        ota_identify[2] = 1;
        ota_identify[3] = 16;
        ota_identify[4] = 16;
        ota_identify[5] = 0;
        System.arraycopy(mFileBuffer, 0, ota_identify, 6, 16);
        StringBuilder builder = new StringBuilder(ota_identify.length);
        for (byte byteChar : ota_identify) {
            builder.append(String.format("", byteChar));
        }
        Log.e(TAG, "first data for ffc1 " + builder.toString());
        ((UpgradeActivity) getActivity()).writeOTAIdentify(ota_identify);

        mReadyToUpdate = 1;
        canGo = true;
        new Thread(new OadTask()).start();
        // Cancelling any earlier timer keeps a single ProgTimerTask adding to iTimeElapsed.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimerTask = new ProgTimerTask();
        mTimer.scheduleAtFixedRate(mTimerTask, 0, TIMER_INTERVAL);
    }

    public void setAddress(final String addr) {

        tvAddress.setText(addr);
    }

    public boolean getProgramingStage() {
        return mProgramming;
    }

    /**
     * Stops an active transfer and re-enables upgrade. mProgInfo is left as it is;
     * startProgramming resets it on the next run.
     */
    public void clickSTOPButton() {
        if (mProgramming) {
            tvUpgrade.setEnabled(true);

            resetDisplay();
            stopProgramming();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: ");
        // When OnlineFilesActivity returns a file result, the list is rebuilt from the OTA
        // directory with prepareData's filter, so a new file there appears if it qualifies.
        if (requestCode == Constants.REQUESTCODE_FILE && resultCode == Constants.RESULTCODE_FILE) {
            mFilename = data.getStringExtra(Constants.EXTRA_FILENAME);
            Log.e(TAG, "onActivityResult: " + mFilename);
            prepareData();
            mOTAFileAdapter = new OTAFileAdapter(getContext(), mOTAFileList, mFileList);
            mOTAListView.setAdapter(mOTAFileAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the listener and the transfer loops, since they use the activity and this
        // fragment's views.
        super.onDestroyView();
        isTimeOut = true;
        stopProgramming();
    }
}
