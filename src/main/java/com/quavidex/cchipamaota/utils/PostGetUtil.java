/*
 * Fetches a URL as text on a new thread and delivers the result through ReqCallBack on the main
 * thread; read collects the body.
 */
package com.quavidex.cchipamaota.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostGetUtil {

    /**
     * GETs the url on a worker thread and hands the body (HTTP 200) or the error to the callback
     * on the main thread.
     */
    public static void requestGetByAsyn(final String url, final ReqCallBack<String> callBack) {
        // The handler is bound to the main looper whatever thread calls this, so the callbacks run
        // on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String error;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting and each read wait at most 5 s; a timeout becomes an IOException
                    // and so a failure.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        body = read(connection.getInputStream());
                    }
                    // error is set even after a 200, but the callback reports it only when body is
                    // null, so a non-200 answer fails with text such as "HTTP 404".
                    error = "HTTP " + code;
                    connection.disconnect();
                } catch (IOException e) {
                    error = e.toString();
                }
                // Copied into final locals so the posted Runnable can capture them.
                final String result = body;
                final String errorMsg = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callBack.onReqSuccess(result);
                        } else {
                            callBack.onReqFailed(errorMsg);
                        }
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        input.close();
        // The body is decoded as UTF-8 whatever charset the response declares.
        return output.toString("UTF-8");
    }
}
