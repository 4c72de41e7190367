/*
 * Offers four actions for one file or folder in a list dialog titled with its name. The listener
 * and item are kept in fields set by getInstance, and a tap calls the matching listener method
 * with that item.
 */
package com.ixvarex.pdfscannerandroid.activities.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvarex.pdfscannerandroid.R;
import com.ixvarex.pdfscannerandroid.model.Path;

import java.io.File;

/**
 * The item's options: share, rename, delete and move. A choice closes the dialog and calls its
 * method with the item.
 */
public class DialogFragmentShowOption extends DialogFragment {
    public static final String TAG = "DialogFragmentShowOption";

    public interface OnClickOption {
        void onClickShare(Path path);

        void onClickRename(Path path);

        void onClickDelete(Path path);

        void onClickMove(Path path);
    }

    private OnClickOption mListener;
    private Path mPath;

    /**
     * The listener and path are held in plain fields, not in the fragment's arguments.
     */
    public static DialogFragmentShowOption getInstance(OnClickOption listener, int type, Path path) {
        DialogFragmentShowOption fragment = new DialogFragmentShowOption();
        fragment.mListener = listener;
        fragment.mPath = path;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] options = {getString(R.string.share), getString(R.string.rename),
                getString(R.string.delete), getString(R.string.move)};
        return new AlertDialog.Builder(requireContext())
                .setTitle(new File(mPath.getPath()).getName())
                .setItems(options, (dialog, which) -> {
                    // The index follows the order of the options array: 0 share, 1 rename, 2
                    // delete, and 3 or anything else move.
                    if (which == 0) {
                        mListener.onClickShare(mPath);
                    } else if (which == 1) {
                        mListener.onClickRename(mPath);
                    } else if (which == 2) {
                        mListener.onClickDelete(mPath);
                    } else {
                        mListener.onClickMove(mPath);
                    }
                })
                .create();
    }
}
