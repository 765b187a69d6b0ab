/*
 * Shows the connected device's name plus the app and firmware versions, then fetches a remote JSON
 * manifest for firmware images that match the device model and lets the user start an update.
 * updateVersion splits the MCU and DSP version strings into fields that the network callback later
 * compares against, so onCreate calls it before checkOnlineFiles. The callback keeps at most one
 * candidate path and size for each of the MCU and DSP images. The click handler reads those fields
 * to decide whether to open the update dialog and which file to pass to OTAFunctionActivity. A
 * disconnect event from the event bus closes the screen.
 */
package com.quavidex.cchipamaota.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.bean.EventBusReportItem;
import com.quavidex.cchipamaota.bean.OnlineFileBean;
import com.quavidex.cchipamaota.dialog.ToastDialog;
import com.quavidex.cchipamaota.dialog.UpdateDialogFragment;
import com.quavidex.cchipamaota.manager.DeviceCommand;
import com.quavidex.cchipamaota.manager.SppManager;
import com.quavidex.cchipamaota.utils.AppUtils;
import com.quavidex.cchipamaota.utils.Constants;
import com.quavidex.cchipamaota.utils.OTAUtils;
import com.quavidex.cchipamaota.utils.PostGetUtil;
import com.quavidex.cchipamaota.utils.ReqCallBack;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Info3268Activity extends AppCompatActivity {

    @BindView(R.id.tv_app_version)
    TextView tvAppVersion;
    @BindView(R.id.tv_device_version)
    TextView tvDeviceVersion;
    private Unbinder bind;
    private TextView tvTitle;
    TextView tvNew;
    static final String TAG = "Info3268Activity";

    /**
     * Model taken from the MCU version string and compared, ignoring case, with each manifest
     * entry's device; when it is empty no entry matches.
     */
    String deviceMode;
    /**
     * Kept as strings and parsed to ints only in the callback, where a non-numeric value throws
     * and skips the file being checked.
     */
    String mcuVersion, mcuRomVersion;
    String dspVersion, dspRomVersion;
    /**
     * Chosen download paths; while both are empty, tv_new stays hidden and an update click only
     * creates a ToastDialog.
     */
    String onlineMcuFilePath;
    String onlineDspFilePath;
    /**
     * Size strings taken from the filesize list at the same index as the chosen file.
     */
    String onlineMcuFileLength;
    String onlineDspFileLength;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);
        bind = ButterKnife.bind(this);
        // onEvent is sticky, so an EventBusReportItem posted earlier is delivered as soon as this
        // registration runs; onDestroy undoes it.
        EventBus.getDefault().register(this);

        tvAppVersion.setText(AppUtils.getVersion(this));

        tvNew = findViewById(R.id.tv_new);
        tvTitle = findViewById(R.id.tv_title);
        // Hidden until the online check finds a candidate.
        tvNew.setVisibility(View.GONE);
        tvTitle.setText(SppManager.getInstance().getName());
        // The dialog shown here is dismissed in both the success and failure callbacks.
        Constants.showDialog(this);
        // Must run first, because the network callback reads the version fields it sets.
        updateVersion();
        checkOnlineFiles();
    }

    /**
     * Priority 2 makes this run ahead of lower-priority subscribers, and cancelling a check-pass
     * event keeps them from receiving it.
     */
    @Subscribe(priority = 2, sticky = true, threadMode = ThreadMode.POSTING)
    public void onEvent(EventBusReportItem item) {
        Log.e(TAG, "onEvent: " + item.getEventIndex());
        if (item.getEventIndex() == Constants.EVENT_MSG_CHECK_PASS) {
            EventBus.getDefault().cancelEventDelivery(item);
        } else if (item.getEventIndex() == Constants.EVENT_MSG_DISCONNECT) {
            // Closing the activity also ends the SPP connection in onDestroy.
            finish();
        }
    }

    private void updateVersion() {
        // A null byte array leaves the empty string, so the display is blank and the derived
        // fields come from "".
        String mcuVersion = "";
        byte[] aMcuVersion = SppManager.getInstance().getMcuVersion();
        if (aMcuVersion != null) {
            mcuVersion = new String(aMcuVersion);
        }
        tvDeviceVersion.setText(mcuVersion);
        deviceMode = OTAUtils.getDeviceModel(mcuVersion);
        this.mcuVersion=OTAUtils.get3268DeviceVersion(mcuVersion);
        this.mcuRomVersion=OTAUtils.get3268RomVersion(mcuVersion);

        String dspVersion = "";
        byte[] aDspVersion = SppManager.getInstance().getDspVersion();
        if (aDspVersion != null) {
            dspVersion = new String(aDspVersion);

            // keep only the part before the first quote
            if (!TextUtils.isEmpty(dspVersion)) {
                // Only a quote after the first character cuts the string: "ab\"c" becomes "ab",
                // while a leading quote (index 0) or no quote (-1) leaves it whole.
                int i = dspVersion.indexOf("\"");
                if (i > 0) {
                    dspVersion = dspVersion.substring(0, i);
                }
            }
        }

        // Replaces the MCU-only text set above with both versions on separate lines.
        tvDeviceVersion.setText(mcuVersion + "\n" + dspVersion);

        this.dspVersion=OTAUtils.get3268DeviceVersion(dspVersion);
        this.dspRomVersion=OTAUtils.get3268RomVersion(dspVersion);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving this screen drops the SPP connection.
        SppManager.getInstance().disconnect();
        EventBus.getDefault().unregister(this);
        bind.unbind();
    }

    private void checkOnlineFiles() {
        // The UI changes made in these callbacks go through the main thread, via observeOn or
        // runOnUiThread.
        PostGetUtil.requestGetByAsyn("https://ota.example:8443/ota/update3268.json", new ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                // Dismissed before parsing, so the dialog also closes on the early returns below.
                Constants.dismiss();
                Gson gson = new Gson();
                OnlineFileBean bean = gson.fromJson(result, OnlineFileBean.class);
                // Gson yields null for an empty body; nothing is chosen then, and tv_new stays
                // hidden.
                if (bean == null) {
                    return;
                }
                List<OnlineFileBean.UpdatesBean> updatesList = bean.getUpdates();
                Log.e(TAG, "result: " + updatesList);
                if (updatesList == null) {
                    return;
                }
                Log.e(TAG, "result: " + updatesList.toString());
                Log.e(TAG, "deviceMode: " + deviceMode);
                for (OnlineFileBean.UpdatesBean updatesBean : updatesList) {
                    String device = updatesBean.getDevice();
                    // Every entry whose device matches is scanned, and each match schedules its
                    // own UI refresh below.
                    if (!TextUtils.isEmpty(deviceMode) && deviceMode.equalsIgnoreCase(device)) {
                        List<String> files = updatesBean.getFile();
                        // This return ends the whole scan, including any later entries.
                        if (files == null) {
                            return;
                        }
                        for (int i = 0; i < files.size(); i++) {
                            String s =files.get(i);
                            try {
                                // Both parts are parsed before the mcu/dsp check; a
                                // NumberFormatException here or in the local parses is caught
                                // below and skips only this file.
                                int onlineVersion = Integer.parseInt(OTAUtils.get3268DeviceVersion(s));
                                int onlineRomVersion = Integer.parseInt(OTAUtils.get3268RomVersion(s));

                                if (s.toLowerCase().contains("mcu")) {

                                    int localVersion = Integer.parseInt(mcuVersion);
                                    int romVersion = Integer.parseInt(mcuRomVersion);

                                    // A file qualifies only if its main version equals the
                                    // device's and its rom version is higher: with local 5, rom 2,
                                    // an online 5, rom 3 qualifies, but 6, rom 9 does not.
                                    if (localVersion == onlineVersion && onlineRomVersion > romVersion) {
                                        // The first qualifying file is taken; a later one replaces
                                        // it only if its rom exceeds the number parsed from the
                                        // stored path.
                                        if (TextUtils.isEmpty(onlineMcuFilePath)) {
                                            onlineMcuFilePath = s;
                                            onlineMcuFileLength = updatesBean.getFilesize().get(i);
                                        } else {
                                            int endRom = Integer.parseInt(OTAUtils.get3266RomVersion(onlineMcuFilePath));
                                            if (onlineRomVersion > endRom) {
                                                onlineMcuFilePath = s;
                                                onlineMcuFileLength = updatesBean.getFilesize().get(i);
                                            }
                                        }
                                    }
                                } else if (s.toLowerCase().contains("dsp")) {

                                    int localVersion = Integer.parseInt(dspVersion);
                                    int romVersion = Integer.parseInt(dspRomVersion);

                                    if (localVersion == onlineVersion && onlineRomVersion > romVersion) {

                                        if (TextUtils.isEmpty(onlineDspFilePath)) {
                                            onlineDspFilePath = s;
                                            onlineDspFileLength = updatesBean.getFilesize().get(i);
                                        } else {
                                            int endRom = Integer.parseInt(OTAUtils.get3266RomVersion(onlineDspFilePath));
                                            if (onlineRomVersion > endRom) {
                                                onlineDspFilePath = s;
                                                onlineDspFileLength = updatesBean.getFilesize().get(i);
                                            }
                                        }
                                    }
                                }
                            } catch (RuntimeException e) {
                                Log.e(TAG, "e: " + e);
                            }

                        }
                        // Visible when either image was found.
                        Observable.just("").observeOn(AndroidSchedulers.mainThread()).subscribe(ignored -> {
                            tvNew.setVisibility(TextUtils.isEmpty(onlineMcuFilePath) && TextUtils.isEmpty(onlineDspFilePath) ? View.GONE : View.VISIBLE);
                            Log.e(TAG, "onlineMcuFilePath: " + onlineMcuFilePath);
                            Log.e(TAG, "onlineMcuFilePath: " + onlineDspFilePath);
                            Constants.dismiss();
                        });

                    }
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                // On failure nothing is offered, and the view changes run on the UI thread.
                runOnUiThread(() -> {
                    Constants.dismiss();
                    tvNew.setVisibility(View.GONE);
                });
            }
        });
    }

    @OnClick({R.id.lay_left, R.id.lay_update, R.id.tv_new})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.lay_left:
                finish();
                break;
            case R.id.lay_update:
            case R.id.tv_new:

                // With nothing found, no OTA command is sent and no dialog opens.
                if (TextUtils.isEmpty(onlineMcuFilePath) && TextUtils.isEmpty(onlineDspFilePath)) {
                    new ToastDialog(this);
                    return;
                }
                // The start command is sent on tap, before the user confirms the dialog.
                SppManager.getInstance().writeOTAIdentify(DeviceCommand.start3268OTA());
                UpdateDialogFragment updateDialogFragment = new UpdateDialogFragment();
                updateDialogFragment.setOnUpdate(() -> {
                    Intent intent = new Intent(Info3268Activity.this, OTAFunctionActivity.class);

                    // When both images were found, the MCU file is passed; the DSP file is passed
                    // only when there is no MCU candidate.
                    if (TextUtils.isEmpty(onlineMcuFilePath)) {
                        intent.putExtra(Constants.INTENT_ONLINE_FILE, onlineDspFilePath);
                        intent.putExtra(Constants.INTENT_ONLINE_FILE_LENGTH, onlineDspFileLength);
                    } else {
                        intent.putExtra(Constants.INTENT_ONLINE_FILE, onlineMcuFilePath);
                        intent.putExtra(Constants.INTENT_ONLINE_FILE_LENGTH, onlineMcuFileLength);
                    }
                    // True only when both images were found, so the next activity can tell that a
                    // second image exists.
                    intent.putExtra(Constants.INTENT_3268_BOTH,!TextUtils.isEmpty(onlineMcuFilePath)&&!TextUtils.isEmpty(onlineDspFilePath));
                    startActivity(intent);
                });
                Bundle bundle = new Bundle();
                // The dialog gets the same file choice as the intent.
                if (TextUtils.isEmpty(onlineMcuFilePath)) {
                    bundle.putString(Constants.INTENT_ONLINE_FILE, onlineDspFilePath);
                } else {
                    bundle.putString(Constants.INTENT_ONLINE_FILE, onlineMcuFilePath);
                }
                updateDialogFragment.setArguments(bundle);
                updateDialogFragment.show(getSupportFragmentManager(), "");
                break;
        }
    }
}
