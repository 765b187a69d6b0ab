/*
 * Shows a list of OTA file keys and highlights one chosen row. The constructor copies the key
 * list, while the map from keys to FileInfo is kept as passed. getView looks up each key in the
 * map to get the displayed name. setSelectedPosition stores the chosen row and redraws, so that
 * row gets the selected style and icon. getCheckedFileName then returns that row's key.
 */
package com.quavidex.cchipamaota.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.bean.FileInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each key in mFileList must be present in mOTAFileList, because getView calls getFileName on the
 * looked-up entry.
 */
public class OTAFileAdapter extends BaseAdapter {
	private Context mContext;
	private HashMap<String, FileInfo> mOTAFileList;
	private ArrayList<String> mFileList = new ArrayList<String>();
	/**
	 * -1 means no row is chosen yet, so every row draws in the normal style.
	 */
	private int mSelectedPos = -1;

	public OTAFileAdapter(Context mContext,
			HashMap<String, FileInfo> listFile, ArrayList<String> mFileList) {
		this.mContext = mContext;
		this.mOTAFileList = listFile;
		// Rows come from this copied key list, so a later change to the caller's list does not
		// alter the row count until a new adapter is built.
		this.mFileList.clear();
		this.mFileList.addAll(mFileList);
		this.mSelectedPos = -1;
	}

	public void setSelectedPosition(int position) {
		this.mSelectedPos = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFileList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public String getItem(int position) {
		// A position outside 0..count-1 gives null rather than an index exception.
		if (position < 0 || position >= this.getCount()) {
			return null;
		}
		return mFileList.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when a
		// row is first inflated.
		ViewHolder mHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_listview_file, null);
			mHolder = new ViewHolder();
			mHolder.mfileIcon = convertView
					.findViewById(R.id.iv_file);
			mHolder.mfileName = convertView
					.findViewById(R.id.tv_file_name);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		mHolder.mfileName.setText(mOTAFileList.get(mFileList.get(position))
				.getFileName());

		// Both branches set the style and the icon, because a recycled row would otherwise keep
		// the look of the row it showed before.
		if (position == mSelectedPos) {
			mHolder.mfileName.setTextAppearance(mContext,
					R.style.nameStyleSelected);
			mHolder.mfileIcon.setImageResource(R.drawable.file_selected);
		} else {
			mHolder.mfileName.setTextAppearance(mContext, R.style.nameStyle);
			mHolder.mfileIcon.setImageResource(R.drawable.file_normal);
		}

		return convertView;
	}

	/**
	 * This needs a selection to have been made, since mSelectedPos starts at -1; the result is the
	 * map key, not the display name.
	 */
	public String getCheckedFileName() {
		return mFileList.get(mSelectedPos);
	}

	private class ViewHolder {
		private ImageView mfileIcon;
		private TextView mfileName;

	}
}
