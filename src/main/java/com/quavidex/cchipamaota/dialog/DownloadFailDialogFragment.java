/*
 * Shows a modal download-failure notice whose only control is a done button. The title bar is
 * removed and the window background is made transparent. Touching outside the dialog and pressing
 * back are both disabled. The done button calls the ClickDone set through setClickDone and then
 * dismisses the dialog.
 */
package com.quavidex.cchipamaota.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.quavidex.cchipamaota.R;

public class DownloadFailDialogFragment extends DialogFragment {
	private final static String TAG = DownloadFailDialogFragment.class.getSimpleName();
	private ClickDone onClickDoneListener;

	public DownloadFailDialogFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_download_fail, container, false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getDialog().setCanceledOnTouchOutside(false);
		// setCancelable(false) blocks the back key as well as outside touches, so the done button
		// is the only control left on the dialog.
		setCancelable(false);
		
		view.findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener runs before the dismiss, and with no listener set the tap is
				// ignored.
				if(onClickDoneListener != null){
					onClickDoneListener.onClickDone();
					// dismissAllowingStateLoss avoids the exception that dismiss throws once the
					// host's state has been saved.
					dismissAllowingStateLoss();
				}
			}
		});

		return view;
	}
	
	public void setClickDone(ClickDone onClickDoneListener){
		this.onClickDoneListener = onClickDoneListener;
	}

	private void logShow(String msg) {
		Log.e(TAG, msg);
	}
	
	public interface ClickDone {
		void onClickDone();
	}
}
