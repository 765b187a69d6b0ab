/*
 * Shows a titleless notice that the latest version is already present. Its done button only
 * dismisses the dialog. Touching outside does not close it, but it stays cancelable, so the back
 * key still closes it.
 */
package com.quavidex.cchipamaota.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.quavidex.cchipamaota.R;

public class NewestDialogFragment extends DialogFragment {

    public NewestDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_newest, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        view.findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss lets the dialog close even after the host has saved its
                // state.
                dismissAllowingStateLoss();
            }
        });
        return view;
    }
}
