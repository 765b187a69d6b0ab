/*
 * Shows a failure message taken from the fragment's arguments, with a single done button. The
 * caller must set arguments that hold a string under Constants.INTENT_TOAST before the view is
 * created. Outside touches do not close the dialog, and the key listener consumes the back key.
 * The done button calls FailDialogListener.onFail, if one is set, and then dismisses the dialog.
 */
package com.quavidex.cchipamaota.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.utils.Constants;

public class FailDialogFragment extends DialogFragment {

    public FailDialogFragment() {
    }

    FailDialogListener listener;

    public void setListener(FailDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fail, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        TextView tv = view.findViewById(R.id.tv_tip);
        // getArguments() must be non-null here, so showing the dialog without arguments fails when
        // the view is created.
        tv.setText(getArguments().getString(Constants.INTENT_TOAST));
        view.findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFail();
                }
                // The dismiss runs whether or not a listener is set, unlike the done handler in
                // DownloadFailDialogFragment.
                dismissAllowingStateLoss();
            }
        });

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for the back key's down event consumes it, so back never closes
                // this dialog. Every other key returns false and is handled as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    public interface FailDialogListener {
        void onFail();
    }
}
