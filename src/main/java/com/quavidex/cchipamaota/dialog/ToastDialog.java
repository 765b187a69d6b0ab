/*
 * Shows a short toast-like dialog that closes itself after 2000 ms. The constructor builds and
 * shows the dialog, then posts a runnable that dismisses it. The dialog is as wide as the display
 * minus a 40 dp margin. The context must be an Activity, since it is cast to one to read the
 * display.
 */
package com.quavidex.cchipamaota.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.quavidex.cchipamaota.R;

public class ToastDialog {
    private Dialog dialog;
    private View dialogView;
    private Handler mHandler;

    public ToastDialog(Context context) {
        // The Handler is bound to the constructing thread's Looper, so the dismiss runs on that
        // thread.
        mHandler = new Handler();
        showdialog(context);
        mHandler.postDelayed(runnable, 2000);
    }

    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Once the activity is destroyed its windows are gone, and dismiss() would throw.
            if (dialog != null && dialog.getWindow().getDecorView().isAttachedToWindow()) {
                dialog.dismiss();
            }
        }
    };

    private void showdialog(Context context) {

        // The view is inflated with a null parent because the dialog window becomes its container.
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_toast, null);
        if (dialog == null) {
            dialog = new Dialog(context, R.style.livaiaDialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // The 40 dp margin is converted to pixels with rounding. With density 3.0 it is 120.5,
            // cast to 120 px, so on a 1080 px display the width is 960 px.
            lp.width = display.getWidth() - (int) (40.0f * context.getResources().getDisplayMetrics().density + 0.5f);
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().setContentView(dialogView);
            dialog.show();
        }
        // Until the timer fires, a touch outside the dialog closes it early.
        dialog.setCanceledOnTouchOutside(true);
    }
}
