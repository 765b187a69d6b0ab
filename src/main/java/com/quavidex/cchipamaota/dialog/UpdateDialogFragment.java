/*
 * Asks the user to confirm an update to a named file. The full path is read from the fragment's
 * arguments, and only its last segment is shown. Back and outside touches are disabled. Cancel
 * only dismisses the dialog, while done calls OnUpdate.onUpdateDoneListener and then dismisses it.
 * The caller must set arguments before the view is created.
 */
package com.quavidex.cchipamaota.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.utils.Constants;

public class UpdateDialogFragment extends DialogFragment {
	private final static String TAG = UpdateDialogFragment.class.getSimpleName();

	private OnUpdate onUpdate;

	public void setOnUpdate(OnUpdate onUpdate) {
		this.onUpdate = onUpdate;
	}

	public UpdateDialogFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_update, container, false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getDialog().setCanceledOnTouchOutside(false);
		setCancelable(false);
		view.findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The done tap is ignored when no OnUpdate is set, whereas cancel always closes
				// the dialog.
				if(onUpdate != null){
					onUpdate.onUpdateDoneListener();
					dismissAllowingStateLoss();
				}
			}
		});
		view.findViewById(R.id.tv_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissAllowingStateLoss();
					}
				});

		// The path may be null or empty, and TextUtils.isEmpty skips the split in both cases.
		String path = getArguments().getString(Constants.INTENT_ONLINE_FILE);

		if (!TextUtils.isEmpty(path)) {

			// Example: "dir/sub/fw.bin" shows as "fw.bin". A lone "/" splits into an empty array,
			// so the length check keeps the path as it is.
			String[] pathSplit = path.split("/");

			if (pathSplit.length > 0) {
				path = pathSplit[pathSplit.length - 1];

			}
		}
		TextView tvFileName = view.findViewById(R.id.tv_new_version);
		tvFileName.setText(path);

		return view;
	}


	private void logShow(String msg) {
		Log.e(TAG, msg);
	}

	public interface OnUpdate {
		void onUpdateDoneListener();
	}
}
