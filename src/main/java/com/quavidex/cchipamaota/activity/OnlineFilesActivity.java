/*
 * Lists firmware files available online for the connected device and lets the user download one.
 * onCreate reads the device area, ROM version and device type from the launching intent and sets
 * up the list, then refresh() checks connectivity and either fetches the update index over HTTPS
 * or shows the network-error panel. The JSON index is parsed with Gson, filtered against the three
 * intent values and handed to the adapter. When the confirm view is tapped with a selection, the
 * chosen file is downloaded behind a progress dialog and its name is returned to the caller as the
 * activity result.
 */
package com.quavidex.cchipamaota.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.adapter.OnlineFilesListAdapter;
import com.quavidex.cchipamaota.bean.OnlineFileBean;
import com.quavidex.cchipamaota.utils.Constants;
import com.quavidex.cchipamaota.utils.DownloadAPK;
import com.quavidex.cchipamaota.utils.PostGetUtil;
import com.quavidex.cchipamaota.utils.ReqCallBack;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class OnlineFilesActivity extends BaseHomeActivity implements View.OnClickListener {

    private static final String TAG = "OnlineFilesActivity";
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    private RecyclerView mFileList;
    private RelativeLayout mRl_neterror;
    @BindView(R.id.title_bar)
    LinearLayout mTitle_bar;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    private OnlineFilesListAdapter onlineFilesListAdapter;

    /**
     * These start empty, but onCreate overwrites them with getStringExtra, which gives null when
     * an extra is absent; the TextUtils.isEmpty checks below treat null and empty alike.
     */
    private String deviceArea = "";
    private String romVersion = "";
    private String deviceType = "";
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceArea = getIntent().getStringExtra(Constants.INTENT_DEVICE_AREA);
        romVersion = getIntent().getStringExtra(Constants.INTENT_ROM_VERSION);
        deviceType = getIntent().getStringExtra(Constants.INTENT_DEVICE_TYPE);

        mFileList = this.findViewById(R.id.lv_file_list);
        mRl_neterror = this.findViewById(R.id.rl_neterror);
        mRl_neterror.setOnClickListener(this);
        findViewById(R.id.online_file).setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mFileList.setLayoutManager(layoutManager);
        mFileList.setHasFixedSize(true);

        // The listener given here ignores selection changes; the chosen file is read from the
        // adapter only when the confirm view is clicked.
        onlineFilesListAdapter = new OnlineFilesListAdapter(this, mIFilesListAdapterListener);
        mFileList.setAdapter(onlineFilesListAdapter);
        Constants.dialog = null;
        refresh();
    }

    @Override
    protected void initAllMembersData(Bundle savedInstanceState) {
        // Pads the top of the title bar by the value createStatusView returns for this activity.
        mTitle_bar.setPadding(0, createStatusView(this), 0, 0);
        // 標題
        tvTitle.setText(R.string.online_file_title);
        // 左邊
        ivLeft.setImageResource(R.drawable.fanhui);
        ivLeft.setOnClickListener(this);
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available; with no active network the
        // result is false.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private void refresh() {
        // The loading dialog is shown only when a request is actually sent; otherwise it is
        // dismissed and the error panel is shown instead.
        if (isNetworkConnected()) {
            Constants.showDialog(this);
            sendMsg();
            mRl_neterror.setVisibility(View.GONE);
        } else {
            Constants.dismiss();
            mRl_neterror.setVisibility(View.VISIBLE);
        }
    }

    private void sendMsg() {
        PostGetUtil.requestGetByAsyn("https://ota.vendor.example:8443/firmware/update.json", new ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                // The dialog is dismissed first on success, as it also is on failure, so it never
                // stays up after the request ends.
                Constants.dismiss();
                // This list always reaches the adapter, even when empty, so a null or unmatched
                // response leaves the screen with an empty list.
                ArrayList<String> objects = new ArrayList<>();
                Gson gson = new Gson();
                OnlineFileBean onlineFileBean = gson.fromJson(result, OnlineFileBean.class);
                Log.e(TAG, "result: " + result);
                Log.e(TAG, "result: " + onlineFileBean);
                if (onlineFileBean != null) {
                    List<OnlineFileBean.UpdatesBean> updates = onlineFileBean.getUpdates();
                    Log.e(TAG, "deviceType: " + deviceType);
                    if (updates != null) {
                        Log.e(TAG, "result: " + updates.toString());
                        for (OnlineFileBean.UpdatesBean updatesBean : updates) {
                            // An entry is considered only when the intent supplied a device type
                            // equal to the entry's device field.
                            if (!TextUtils.isEmpty(deviceType) && deviceType.equals(updatesBean.getDevice())) {
                                try {
                                    // Versions compare as integers: an entry with version "12"
                                    // passes for romVersion "10", while "10" against "10" does
                                    // not. A null or non-numeric version on either side throws
                                    // NumberFormatException, a RuntimeException, which the catch
                                    // below logs, so only that entry is skipped.
                                    if (Integer.parseInt(updatesBean.getVersion()) > Integer.parseInt(romVersion)) {
                                        List<String> file = updatesBean.getFile();

                                        if (file != null) {
                                            for (String s : file) {
                                                // romVersion cannot be empty here, because parseInt
                                                // above would already have thrown, so the else
                                                // branch is reached only when deviceArea is empty
                                                // and then lists every file of the entry; otherwise
                                                // each name is checked against the area and the
                                                // entry's version before being added.
                                                if (!TextUtils.isEmpty(deviceArea) && !TextUtils.isEmpty(romVersion)) {
                                                    boolean areaMatch = s.toLowerCase().contains(deviceArea);
                                                    boolean versionMatch = s.contains(updatesBean.getVersion());

                                                    if (!areaMatch && versionMatch) {
                                                        objects.add(s);
                                                    }
                                                } else {
                                                    objects.add(s);
                                                }
                                            }
                                        }
                                    }
                                } catch (RuntimeException e) {
                                    Log.e(TAG, "e: " + e);
                                }
                            }
                        }
                    }
                }
                Log.e(TAG, "objects: " + objects.size());
                onlineFilesListAdapter.setFilesList(objects);
            }

            @Override
            public void onReqFailed(String errorMsg) {
                Constants.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home arrow acts like the back key; super's return value is still passed
            // on.
            case android.R.id.home:
                this.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    OnlineFilesListAdapter.IFilesListAdapterListener mIFilesListAdapterListener = new OnlineFilesListAdapter.IFilesListAdapterListener() {
        @Override
        public void onDeviceItemSelected(boolean isSelect) {

        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_left) { // 返回
            finish();
        } else if (id == R.id.rl_neterror) {
            // Tapping the error panel only hides it; no new request is sent.
            mRl_neterror.setVisibility(View.GONE);
        } else if (id == R.id.online_file) {
            // With no file selected, the confirm view just closes the activity without setting a
            // result.
            if (!TextUtils.isEmpty(onlineFilesListAdapter.getSelectedItem())) {
                showDownloadProgressDialog(this, onlineFilesListAdapter.getSelectedItem());
            } else {
                this.finish();
            }

        }
    }

    /**
     * 下载进度界面
     */
    private void showDownloadProgressDialog(Context mContext, String fileName) {
        // A new dialog is made for each download. It cannot be cancelled, uses a horizontal bar
        // with range 0 to 100, and is handed to DownloadAPK together with the file name.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(mContext.getString(R.string.app_name));
        mProgressDialog.setIcon(R.drawable.logo);
        mProgressDialog.setMessage(getString(R.string.downloading_data));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.show();
        // The download URL appends the selected file name to the same firmware base path the index
        // was fetched from.
        String targetUrl = "https://ota.vendor.example:8443/firmware/" + fileName;
        // execute this when the downloader must be fired
        final DownloadAPK downloadAPK = new DownloadAPK(mContext, mProgressDialog, new DownloadAPK.DownloadCallback() {
            @Override
            public void onDownloadFinished(String downloadedName) {
                // An empty name sets no result, so the caller gets the default cancelled result;
                // either way the activity then finishes.
                if (!TextUtils.isEmpty(downloadedName)) {
                    Intent intent = new Intent();
                    intent.putExtra(Constants.EXTRA_FILENAME, downloadedName);
                    setResult(Constants.RESULTCODE_FILE, intent);
                }
                OnlineFilesActivity.this.finish();
            }
        }, fileName);
        downloadAPK.execute(targetUrl);

    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_online_files;
    }
}
