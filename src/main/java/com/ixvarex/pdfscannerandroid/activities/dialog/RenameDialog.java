/*
 * Shows an edit field prefilled with a name, with a title for a folder or for a file. The name and
 * the folder flag travel in the fragment's arguments, while the listener set by setOnClickRename
 * is a plain field.
 */
package com.ixvarex.pdfscannerandroid.activities.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvarex.pdfscannerandroid.R;

/**
 * Edits a name; accept passes the trimmed text, and a blank name renames nothing.
 */
public class RenameDialog extends DialogFragment {
    /**
     * The name and the folder flag are stored in the arguments Bundle, which the framework
     * restores when the dialog is recreated.
     */
    private static final String ARG_NAME = "name";
    private static final String ARG_IS_FOLDER = "isFolder";

    public interface IOnClickRename {
        void clickCancel();

        void clickAcceptRename(String rename);
    }

    /**
     * Not in the arguments, so it is only present on the instance it was set on.
     */
    private IOnClickRename mListener;

    public static RenameDialog newInstance(String name, boolean isFolder) {
        RenameDialog dialog = new RenameDialog();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putBoolean(ARG_IS_FOLDER, isFolder);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnClickRename(IOnClickRename listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText edtName = new EditText(requireContext());
        edtName.setSingleLine(true);
        edtName.setText(requireArguments().getString(ARG_NAME));
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getBoolean(ARG_IS_FOLDER) ? R.string.rename_folder : R.string.rename_file)
                .setView(edtName)
                .setPositiveButton(R.string.rename, (dialog, which) -> {
                    // Surrounding spaces are dropped, so "  report  " arrives as "report"; text of
                    // only spaces becomes empty and is refused with a toast, while the dialog
                    // still closes.
                    String rename = edtName.getText().toString().trim();
                    if (rename.isEmpty()) {
                        Toast.makeText(getContext(), R.string.name_empty, Toast.LENGTH_SHORT).show();
                    } else {
                        mListener.clickAcceptRename(rename);
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> mListener.clickCancel())
                .create();
    }
}
