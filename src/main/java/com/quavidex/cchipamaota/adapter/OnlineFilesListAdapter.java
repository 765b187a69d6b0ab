/*
 * Backs a RecyclerView of file paths that allows at most one selected row. Each row shows only the
 * last path segment. OnlineFileViewHolder reports clicks to onClickItem, which toggles the
 * selection, rebinds the affected rows and tells IFilesListAdapterListener whether anything is now
 * selected. Callers replace the data with setFilesList and read the chosen path with
 * getSelectedItem.
 */
package com.quavidex.cchipamaota.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.bean.OnlineFileViewHolder;

import java.util.ArrayList;
import java.util.List;

public class OnlineFilesListAdapter extends RecyclerView.Adapter<OnlineFileViewHolder>
        implements OnlineFileViewHolder.IViewHolder {

    /**
     * The single method is called after every click, with true when a row is still selected and
     * false when the click cleared the selection.
     */
    public interface IFilesListAdapterListener {
        void onDeviceItemSelected(boolean hasSelection);
    }

    private final IFilesListAdapterListener mListener;
    private final Context mContext;

    private List<String> mFilesList;
    private final int ITEM_NULL = -1;
    /**
     * Holds the selected adapter position, or ITEM_NULL when nothing is selected.
     */
    private int mSelectedItem = ITEM_NULL;


    public OnlineFilesListAdapter(Context context, IFilesListAdapterListener listener) {

        mListener = listener;
        mContext = context;

        mFilesList= new ArrayList<String>();
    }

    /**
     * Example: row 2 is selected and row 5 is clicked, so rows 2 and 5 are rebound and row 5
     * becomes selected. Clicking row 5 again sets ITEM_NULL and rebinds only row 5.
     */
    @Override
    public void onClickItem(int position) {
        int previousItem = mSelectedItem;
        if (mSelectedItem == position) {
            // toggle off
            mSelectedItem = ITEM_NULL;
        } else {
            mSelectedItem = position;
            notifyItemChanged(previousItem);
        }
        notifyItemChanged(position);

        mListener.onDeviceItemSelected(hasSelection());
    }

    @Override
    public OnlineFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with the parent so it gets the parent's layout params, but with
        // attach set to false, because RecyclerView adds the view itself.
        Context context = parent.getContext();

        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_listview_file, parent, false);
        // The adapter passes itself as the click callback, so every holder reports to onClickItem.
        return new OnlineFileViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(OnlineFileViewHolder holder, int position) {

        String path = mFilesList.get(position);

        // Example: "a/b/fw.bin" becomes ["a","b","fw.bin"], and "fw.bin" is shown. A path of only
        // "/" splits into an empty array, so the guard skips setText.
        String[] pathSplit = path.split("/");

        if(pathSplit.length > 0){
            holder.mTextViewFileName.setText(pathSplit[pathSplit.length-1]);
        }

        // The activated state lets state-based drawables in the row layout mark the selected row.
        holder.itemView.setActivated(position == mSelectedItem);

        // Both branches set a style, because a recycled holder would otherwise keep the previous
        // row's text appearance.
        if(position == mSelectedItem){
            holder.mTextViewFileName.setTextAppearance(mContext, R.style.nameStyleSelected);
        }else{
            holder.mTextViewFileName.setTextAppearance(mContext, R.style.nameStyle);
        }

        holder.mfileIcon.setImageResource(R.drawable.icon_file);

    }



    @Override
    public int getItemCount() {
        return mFilesList.size();
    }

    /**
     * A copy of the passed list is kept, so clear() empties only the adapter's own old list, and
     * null becomes an empty list. mSelectedItem is left unchanged; hasSelection
     * bounds it against the new size.
     */
    public void setFilesList(List<String> list){
        mFilesList.clear();
        if (list != null) {
            mFilesList = new ArrayList<>(list);
        }else{
            mFilesList = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the full path, not the last segment shown in the row, or null when hasSelection is
     * false.
     */
    public String getSelectedItem() {
        if (hasSelection())
            return mFilesList.get(mSelectedItem);
        else
            return null;
    }

    /**
     * The upper bound treats an index left over from a longer list as no selection.
     */
    public boolean hasSelection() {
        return mSelectedItem >= 0 && mSelectedItem < mFilesList.size();
    }


}
