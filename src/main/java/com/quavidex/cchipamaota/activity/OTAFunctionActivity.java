/*
 * Runs one firmware update of a speaker over the SPP link once a downloaded file checks out.
 * initAllMembersData starts the download, and onDownloaded reads the whole file into image, starts
 * the mReader thread and writes the OTA request. mReader polls the socket off the main thread, and
 * postFrames splits each read into EventBus events. onMessageEvent handles those events on the
 * main thread: it stores blockLength, answers block requests with sendBlock and ends in
 * showResult. The flag isReading is shared by both threads and keeps the reader alive until
 * showResult or onDestroy clears it.
 */
package com.quavidex.cchipamaota.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.bean.EventBusReportItem;
import com.quavidex.cchipamaota.dialog.DownloadFailDialogFragment;
import com.quavidex.cchipamaota.manager.DeviceCommand;
import com.quavidex.cchipamaota.manager.SppManager;
import com.quavidex.cchipamaota.utils.Constants;
import com.quavidex.cchipamaota.utils.Conversion;
import com.quavidex.cchipamaota.utils.DownloadAPK;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Updates a 3268 speaker with one online file: downloads it, asks the speaker whether it takes
 * it (22 15 01 length), learns the block length (22 16 02), sends each block the speaker asks for
 * (22 17 02 index -> 22 17 01 index data) and ends when the speaker reports its new version
 * (22 13 02 version) or refuses (22 15 02 00).
 */
public class OTAFunctionActivity extends BaseHomeActivity {
    private static final String TAG = OTAFunctionActivity.class.getSimpleName();

    @BindView(R.id.iv_loading)
    ImageView ivLoading;
    @BindView(R.id.lay_downloading)
    LinearLayout layDownloading;
    @BindView(R.id.lay_updating)
    LinearLayout layUpdating;
    @BindView(R.id.lay_success)
    LinearLayout laySuccess;
    @BindView(R.id.lay_fail)
    LinearLayout layFail;
    @BindView(R.id.tv_info)
    TextView tvInfo;
    @BindView(R.id.tv_tip_success)
    TextView tvTipSuccess;
    @BindView(R.id.tv_tip_fail)
    TextView tvTipFail;
    @BindView(R.id.pb_progress)
    ProgressBar mProgressBar;
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.tv_title)
    TextView tvTitle;

    /**
     * The whole downloaded firmware, filled by onDownloaded before the reader thread starts;
     * sendBlock slices it by blockLength.
     */
    private byte[] image;
    /**
     * Bytes per block as the speaker last reported it; it stays 0 until a 22 16 frame arrives, and
     * until then sendBlock sends nothing.
     */
    private int blockLength;
    /**
     * Volatile because the main thread clears it while the reader thread checks it in its loop
     * condition.
     */
    private volatile boolean isReading;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ota_function;
    }

    @Override
    protected void initAllMembersData(Bundle savedInstanceState) {
        // Registered before the download starts, so no frame or disconnect event is posted before
        // this screen listens; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        tvTitle.setText(SppManager.getInstance().getName());
        ivLeft.setOnClickListener(this);

        String file = getIntent().getStringExtra(Constants.INTENT_ONLINE_FILE);
        // The file name comes from the intent and is appended to Constants.URL; onDownloaded
        // treats a null path as a failed download.
        new DownloadAPK(this, ivLoading, new DownloadAPK.DownloadCallback() {
            @Override
            public void onDownloadFinished(String path) {
                onDownloaded(path);
            }
        }, file).execute(Constants.URL + file);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_left) {
            finish();
        }
    }

    /**
     * A download that failed, or whose length is not the one the index gives, ends in
     * DownloadFailDialogFragment; otherwise the update starts.
     */
    private void onDownloaded(String path) {
        Constants.dismiss();
        ivLoading.clearAnimation();
        File file = path == null ? null : new File(path);
        String length = getIntent().getStringExtra(Constants.INTENT_ONLINE_FILE_LENGTH);
        try {
            // The length is compared as decimal text with the intent's length extra, so a missing
            // extra or a partial file (say 40000 bytes against "40960") takes the failure path.
            if (file == null || !String.valueOf(file.length()).equals(length)) {
                throw new IOException("download failed: " + path);
            }
            image = new byte[(int) file.length()];
            DataInputStream input = new DataInputStream(new FileInputStream(file));
            // readFully throws if the file ends early, which also leads to the failure dialog.
            input.readFully(image);
            input.close();
        } catch (IOException e) {
            Log.e(TAG, "onDownloaded: " + e);
            DownloadFailDialogFragment dialog = new DownloadFailDialogFragment();
            dialog.setClickDone(new DownloadFailDialogFragment.ClickDone() {
                @Override
                public void onClickDone() {
                    finish();
                }
            });
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(dialog, "");
            // commitAllowingStateLoss lets the dialog be added even after the activity's state has
            // been saved.
            transaction.commitAllowingStateLoss();
            return;
        }
        layDownloading.setVisibility(View.GONE);
        layUpdating.setVisibility(View.VISIBLE);
        // The flag is set before the thread starts, because otherwise the loop would exit at once.
        isReading = true;
        new Thread(mReader).start();
        // The request carries the image length, and the speaker's 22 15 answer decides whether the
        // update goes on.
        SppManager.getInstance().writeOTAIdentify(DeviceCommand.request3268OTA(image.length));
    }

    /**
     * Polls the socket and posts each frame of the speaker under its index.
     */
    private Runnable mReader = new Runnable() {
        @Override
        public void run() {
            while (isReading) {
                try {
                    InputStream input = SppManager.getInstance().getInputStream();
                    // A null stream means there is no socket any more, so the reader stops.
                    if (input == null) {
                        break;
                    }
                    // available() keeps the loop from blocking in read; with nothing waiting it
                    // sleeps 2 ms and polls again, until isReading is cleared.
                    int size = input.available();
                    if (size > 0) {
                        byte[] buffer = new byte[size];
                        input.read(buffer, 0, size);
                        postFrames(buffer);
                    } else {
                        Thread.sleep(2);
                    }
                } catch (IOException | InterruptedException e) {
                    Log.e(TAG, "mReader: " + e);
                    break;
                }
            }
        }
    };

    /**
     * One read may hold several frames: 22 15 02 x and 22 16 02/22 17 02 hi lo have fixed
     * lengths, 22 13 02 takes the rest of the read.
     */
    private void postFrames(byte[] buffer) {
        int start = 0;
        // Parsing stops at the first position that lacks three bytes or does not start with 0x22,
        // so anything after it in this read is dropped.
        while (start + 3 <= buffer.length && buffer[start] == 0x22) {
            int index;
            int length;
            switch (buffer[start + 1]) {
                case 0x15:
                    index = Constants.RecvCanOTAMessageIndex;
                    length = 4;
                    break;
                case 0x16:
                    index = Constants.RecvUpdateBlockLengthIndex;
                    length = 5;
                    break;
                case 0x17:
                    index = Constants.RecvResendDataBlockIndex;
                    length = 5;
                    break;
                case 0x13:
                    index = Constants.RecvVersInfoIndex;
                    // A version frame runs to the end of the read, so nothing after it in the same
                    // read is split off.
                    length = buffer.length - start;
                    break;
                default:
                    index = Constants.SPPPassRecvData;
                    length = buffer.length - start;
            }
            // end is capped at the read's length. For example, the read 22 15 02 01 22 16 02 01 00
            // gives a 4-byte frame at 0 and a 5-byte frame at 4, and start ends at 9.
            int end = Math.min(start + length, buffer.length);
            EventBus.getDefault().post(new EventBusReportItem(index, Arrays.copyOfRange(buffer, start, end)));
            start = end;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusReportItem event) {
        byte[] frame = event.getArray();
        switch (event.getEventIndex()) {
            case Constants.RecvCanOTAMessageIndex:
                // Only a fourth byte of 0x01 lets the update go on; a shorter frame or any other
                // value ends it as refused.
                if (frame.length < 4 || frame[3] != 0x01) {
                    showResult(false, getString(R.string.tip_3268_cannot));
                }
                break;
            case Constants.RecvUpdateBlockLengthIndex:
                // Bytes 3 and 4 are high then low, so 01 00 gives 256.
                blockLength = (int) Conversion.buildUint16(frame[3], frame[4]);
                break;
            case Constants.RecvResendDataBlockIndex:
                // Each request is answered at once with the block asked for, so the speaker
                // decides which block comes next.
                sendBlock((int) Conversion.buildUint16(frame[3], frame[4]));
                break;
            case Constants.RecvVersInfoIndex:
                // The success text depends on the INTENT_3268_BOTH extra, which is false when
                // absent. The version after the three header bytes is appended in the platform's
                // default charset.
                String tip = getString(getIntent().getBooleanExtra(Constants.INTENT_3268_BOTH, false)
                        ? R.string.tip_3268_success_both : R.string.tip_3268_success);
                showResult(true, tip + "\n" + new String(frame, 3, frame.length - 3));
                break;
            case Constants.SPPPassRecvData:
                Log.e(TAG, "unknown frame: " + new String(frame));
                break;
            case Constants.EVENT_MSG_DISCONNECT:
                // A disconnect counts as a failure only while the update is in progress; before
                // that, or after a result, it is ignored.
                if (layUpdating.getVisibility() == View.VISIBLE) {
                    showResult(false, getString(R.string.tip_3268_disconnect));
                }
                break;
        }
    }

    private void sendBlock(int index) {
        // Example: with blockLength 256 and a 1000-byte image, index 1 sends bytes 256 to 511 and
        // shows 51%, and index 3 sends the last 232 bytes, 768 to 999, and shows 100%.
        int offset = index * blockLength;
        int length = Math.min(blockLength, image.length - offset);
        // Nothing is sent when the index lies past the end of the image or blockLength is still 0.
        if (length <= 0) {
            return;
        }
        SppManager.getInstance().writeOTAIdentify(DeviceCommand.send3268Block(index, Arrays.copyOfRange(image, offset, offset + length)));
        int progress = (offset + length) * 100 / image.length;
        mProgressBar.setProgress(progress);
        tvInfo.setText(progress + "%");
    }

    private void showResult(boolean success, String tip) {
        // Clearing the flag makes the reader thread stop polling once a result is shown.
        isReading = false;
        layUpdating.setVisibility(View.GONE);
        (success ? laySuccess : layFail).setVisibility(View.VISIBLE);
        (success ? tvTipSuccess : tvTipFail).setText(tip);
    }

    @Override
    protected void onDestroy() {
        // Stops the reader thread even if no result was shown; unregistering ends event delivery
        // to this screen.
        isReading = false;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
