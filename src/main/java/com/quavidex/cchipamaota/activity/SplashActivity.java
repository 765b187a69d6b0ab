/*
 * Shows the app version on a splash screen, then opens the device connection screen after a fixed
 * delay. The delay is a Runnable posted on a Handler: each onResume restarts it, onStop cancels it
 * and onDestroy clears the queue. When the timer fires, goMainHome starts the next screen and
 * finishes this one.
 */
package com.quavidex.cchipamaota.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import butterknife.BindView;

import com.quavidex.cchipamaota.R;

/**
 * 欢迎界面
 */
public class SplashActivity extends BaseHomeActivity {
    //启动页停留时间
    private static final long SPLASH_DELAY_MILLIS = 1500;
    @BindView(R.id.tv_version)
    TextView tvVersion;
    Handler handler = new Handler();
    //用Runnable定义一个Handler执行的动作
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            goMainHome();
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initAllMembersData(Bundle savedInstanceState) {
        int flags = this.getIntent().getFlags();
        // The system sets this flag when an existing task is brought back to the front; finishing
        // here stops the splash from running again over screens already open.
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            this.finish();
            return;
        }

        tvVersion.setText(getVersion());
    }

    public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            // For a versionName of "1.2" this shows "V1.2"; if the lookup fails, the version text
            // is left empty.
            return "V" + version;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps repeated resumes from stacking several pending launches, so the
        // delay always restarts at 1500 ms.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, SPLASH_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen cancels the pending launch; coming back runs onResume and starts the
        // full delay again.
        handler.removeCallbacks(runnable);
    }

    /**
     * 跳入MainHome
     */
    private void goMainHome() {
        Intent intent = new Intent(SplashActivity.this, ConnectDeviceActivity.class);
        startActivity(intent);
        // Finishing keeps the back key from returning to the splash.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every callback and message still queued on this handler.
        handler.removeCallbacksAndMessages(null);
    }


}
