/*
 * Downloads one file over HTTP in the background into the OTA folder and reports its local path
 * through DownloadCallback. doInBackground streams the response to disk in 4096-byte chunks and
 * publishes a percentage after each chunk. onProgressUpdate moves the given ProgressDialog or, in
 * the ImageView variant, closes the shared Constants dialog and starts a spin animation.
 * onPostExecute hands fileName, or null after an I/O failure, to the callback. installApk and
 * openFile start the system viewer for an APK file.
 */
package com.quavidex.cchipamaota.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quavidex.cchipamaota.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载APK
 */
public class DownloadAPK extends AsyncTask<String, Integer, String> {
    private static final String TAG = DownloadAPK.class.getSimpleName();
    private Context mContext;
    ProgressDialog progressDialog;
    /**
     * Used only to name the local file; the address actually fetched is the first argument passed
     * to execute.
     */
    private String url;
    private ImageView imageView;
    /**
     * Called unconditionally in onPostExecute, so it must be non-null.
     */
    private DownloadCallback mDownloadCallback;

    public DownloadAPK(Context context, ProgressDialog progressDialog, DownloadCallback dialogCallback, String url) {
        this.mContext = context;
        this.progressDialog = progressDialog;
        this.url = url;
        this.mDownloadCallback = dialogCallback;
    }

    public DownloadAPK(Context context, ImageView imageView, DownloadCallback dialogCallback, String url) {
        this.mContext = context;
        this.url = url;
        this.imageView = imageView;
        this.mDownloadCallback = dialogCallback;
        // Shows the shared dialog right away, so this constructor must run on the UI thread; the
        // first progress update replaces the dialog with the animation.
        Constants.showDialog(mContext);
    }

    /**
     * Full local path, set during the download and reset to null on failure; this is the value the
     * callback receives.
     */
    private String fileName;
    File file;

    @Override
    protected String doInBackground(String... sUrl) {
        Log.e("cxj", "doInBackground: " + sUrl[0]);
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL downloadUrl = new URL(sUrl[0]);
            connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            // Read before the body is opened; it is -1 when the server sends no length.
            int fileLength = connection.getContentLength();
            // download the file
            input = new BufferedInputStream(connection.getInputStream());

            // the local file is named after the last path segment of the configured url
            String name = "";
            // For example, a url ending in a/b/fw.bin gives fw.bin. String.split drops trailing
            // empty parts, so a url ending in a/b/ gives b.
            String[] split = url.split("/");
            if (split.length > 0) {
                name = split[split.length - 1];
            }

            fileName = FileUnit.getOTAFilePath() + "/" + name;

            Log.e(TAG, "fileName: " + fileName);
            file = new File(fileName);
            // An existing file is reused, and FileOutputStream truncates it, so the new download
            // overwrites it from the start.
            if (!file.exists()) {
                //判断父文件夹是否存在
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            }
            output = new FileOutputStream(file);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // total is a long so that total * 100 cannot overflow an int on files over about
                // 21 MB. For a 10000-byte file, the first full chunk gives 4096 * 100 / 10000 =
                // 40.
                total += count;
                // publishing the progress....
                publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
                output.flush();
            }
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // a failed download hands on no name, and drops the part it wrote
            fileName = null;
            // The file is deleted only if it was opened here; a failure before that leaves any
            // existing file in place.
            if (output != null) {
                file.delete();
            }
        } finally {
            try {
                if (output != null)
                    output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        // Always null; the outcome travels through fileName instead.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        Log.e("cxj", "onProgressUpdate: " + values[0]);
        if (progressDialog != null) {
            progressDialog.setProgress(values[0]);
        }
        // getAnimation() is null only until the animation starts, so the dialog is closed and the
        // animation started once, on the first progress update.
        if (imageView != null && imageView.getAnimation() == null) {
            Constants.dismiss();
            Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading_animation);
            imageView.startAnimation(operatingAnim);

        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.e("cxj", "onPostExecute: " + result);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Runs on the UI thread after doInBackground; fileName is null if saving failed.
        mDownloadCallback.onDownloadFinished(fileName);
    }

    protected void installApk(File file) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//在服务中开启activity必须设置flag
        // From API 24 a file Uri may not be passed to another app, so a FileProvider content Uri
        // with read permission is used. Its authority is the package name plus .fileprovider and
        // must match a provider declared for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        mContext.startActivity(install);

    }

    private void openFile(File file) { //apk文件
        if (file != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Works like installApk, but with a fixed authority that must match a declared
                // provider.
                uri = FileProvider.getUriForFile(mContext, "com.mydomain.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        }
    }

    /**
     * Receives the local path of the downloaded file, or null when it could not be saved.
     */
    public interface DownloadCallback {
        public void onDownloadFinished(String file);
    }

}
