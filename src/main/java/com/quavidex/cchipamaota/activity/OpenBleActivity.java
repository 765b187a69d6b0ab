/*
 * Shows a small dialog-like screen asking whether to turn on Bluetooth and reports the answer as
 * an activity result. The open button returns the open code, while the cancel button and the back
 * key both return the close code. Each path finishes the activity right after setting its result.
 */
package com.quavidex.cchipamaota.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.utils.Constants;

public class OpenBleActivity extends Activity {
    private static final String TAG = "OpenBleActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the screen, so it can only be closed through the buttons
        // or back, each of which sets a result first.
        setFinishOnTouchOutside(false);
        this.setContentView(R.layout.activity_open_ble);
        
        findViewById(R.id.tv_open).setOnClickListener(openListener);
        findViewById(R.id.tv_cancel).setOnClickListener(cancelListener);
    }
    
    View.OnClickListener openListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OpenBleActivity.this.setResult(Constants.RESULTCODE_OPEN_BLE);
            OpenBleActivity.this.finish();
        }
    };
    
    
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OpenBleActivity.this.setResult(Constants.RESULTCODE_CLOSE_BLE);
            OpenBleActivity.this.finish();
        }
    };
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.setResult(Constants.RESULTCODE_CLOSE_BLE);
                OpenBleActivity.this.finish();
                // Returning true consumes the back key, so the default back handling does not
                // finish the activity a second time without the close code.
                return true;
                
        }
        
        return super.onKeyDown(keyCode, event);
    }
}
