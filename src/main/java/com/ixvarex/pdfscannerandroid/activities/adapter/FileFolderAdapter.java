/*
 * Binds folder and PDF paths to rows and keeps a selection list in step with each Path's checked
 * flag. Type 3 lays a row out vertically as a grid cell with a check mark; any other type lays it
 * out horizontally with no mark. Callers fill it with setDataList and change selection through
 * changeStateChecked, setSelectedAll and unSelectedAll. Clicks, long presses and the more button
 * go to the listener with either the bound Path or the row's adapter position at click time.
 */
package com.ixvarex.pdfscannerandroid.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvarex.pdfscannerandroid.R;
import com.ixvarex.pdfscannerandroid.customizes.CustomTextviewFonts;
import com.ixvarex.pdfscannerandroid.model.FolderPath;
import com.ixvarex.pdfscannerandroid.model.Path;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * Folders and PDF files as a list (type 1) or a grid (type 3); the check marks show in the grid.
 */
public class FileFolderAdapter extends RecyclerView.Adapter<FileFolderAdapter.ViewHolder> {

    /**
     * Long press and more receive the row's adapter position at click time; onClickItem's first
     * argument is true while any item is selected, and its second is true for a folder.
     */
    public interface OnClickFileFolderListener {
        void onLongClick(int position);

        void onClickMore(int position, Path path);

        void onClickItem(boolean isEnable, boolean isFolderPath, Path path);
    }

    private final Context mContext;
    private final OnClickFileFolderListener mListener;
    private final List<Path> mDataList = new ArrayList<>();
    /**
     * The checked items. Each entry's isChecked is true, and the methods below change both
     * together.
     */
    private final List<Path> mSelectedList = new ArrayList<>();
    /**
     * Type 1 is the default list; 3 switches rows to the grid look in onBindViewHolder.
     */
    private int mType = 1;

    public FileFolderAdapter(Context context, OnClickFileFolderListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getTypeShowList() {
        return mType;
    }

    /**
     * The entries are copied into the adapter's own list, so later changes to the caller's list
     * don't reach the rows until this is called again.
     */
    public void setDataList(List<Path> dataList) {
        mDataList.clear();
        mDataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public void clearList() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions, including RecyclerView.NO_POSITION (-1), give null instead of
     * throwing.
     */
    public Path getItem(int position) {
        return position >= 0 && position < mDataList.size() ? mDataList.get(position) : null;
    }

    /**
     * The live selection list, not a copy, so changes made through it change what the adapter
     * thinks is selected.
     */
    public List<Path> getSelectedList() {
        return mSelectedList;
    }

    /**
     * The contains check means selecting the same item twice leaves one entry.
     */
    public void addSelected(Path path) {
        if (!mSelectedList.contains(path)) {
            mSelectedList.add(path);
        }
    }

    /**
     * Flips the flag, then adds or removes the item to match. Only that row is redrawn, found by
     * its index in the data list.
     */
    public void changeStateChecked(Path path) {
        path.setChecked(!path.isChecked());
        if (path.isChecked()) {
            addSelected(path);
        } else {
            mSelectedList.remove(path);
        }
        notifyItemChanged(mDataList.indexOf(path));
    }

    /**
     * Marks every row as checked and returns the shared selection list.
     */
    public List<Path> setSelectedAll() {
        for (Path path : mDataList) {
            path.setChecked(true);
            addSelected(path);
        }
        return mSelectedList;
    }

    /**
     * Clears the flags first, while the selected items are still known, then empties the list and
     * redraws every row.
     */
    public void unSelectedAll() {
        for (Path path : mSelectedList) {
            path.setChecked(false);
        }
        mSelectedList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_file_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Path path = mDataList.get(position);
        boolean isFolder = path instanceof FolderPath;
        holder.ivIcon.setImageResource(isFolder ? R.drawable.ic_folder : R.drawable.ic_pdf);
        holder.tvName.setText(new File(path.getPath()).getName());
        ((LinearLayout) holder.itemView).setOrientation(mType == 3 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        holder.ivCheck.setVisibility(mType == 3 ? View.VISIBLE : View.GONE);
        holder.ivCheck.setImageResource(path.isChecked() ? R.drawable.ic_selected : R.drawable.ic_select);

        // Passes the Path captured at bind time; whether any item is selected is read at click
        // time.
        holder.itemView.setOnClickListener(v -> mListener.onClickItem(!mSelectedList.isEmpty(), isFolder, path));
        holder.itemView.setOnLongClickListener(v -> {
            // The position is read at click time, so it stays correct after rows above have moved.
            mListener.onLongClick(holder.getAdapterPosition());
            return true;
        });
        holder.btnMore.setOnClickListener(v -> mListener.onClickMore(holder.getAdapterPosition(), path));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ivIcon)
        ImageView ivIcon;
        @BindView(R.id.tvName)
        CustomTextviewFonts tvName;
        @BindView(R.id.ivCheck)
        ImageView ivCheck;
        @BindView(R.id.btnMore)
        ImageView btnMore;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
