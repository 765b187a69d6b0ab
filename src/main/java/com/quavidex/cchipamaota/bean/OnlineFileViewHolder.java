/*
 * Holds one file row's icon and name views and sends clicks on the whole row to an IViewHolder.
 * The holder registers itself as the row's click listener. onClick then passes the row's current
 * position to onClickItem.
 */
package com.quavidex.cchipamaota.bean;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavidex.cchipamaota.R;

public class OnlineFileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final ImageView mfileIcon;
    public final TextView  mTextViewFileName;
    private final IViewHolder mListener;

    public OnlineFileViewHolder(View view, IViewHolder listener) {
        super(view);

        mTextViewFileName = view.findViewById(R.id.tv_file_name);
        mfileIcon = view.findViewById(R.id.iv_file);

        mListener = listener;
        itemView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // getPosition gives the position the row holds at click time, so the value stays correct
        // after rows are inserted or removed.
        mListener.onClickItem(getPosition());

    }

    public interface IViewHolder {
        void onClickItem(int position);
    }
}
