/*
 * Lists three move destinations in a dialog and passes the choice to the listener. A static
 * reference to the dialog being shown lets the code that finishes or cancels a move close it later
 * through getInstance.
 */
package com.ixvarex.pdfscannerandroid.activities.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvarex.pdfscannerandroid.R;

/**
 * Chooses where to move: My PDF, SD card or Device. A choice leaves this dialog open under the
 * destination screen; whoever started the move closes it through getInstance().
 */
public class SelectFolderDialog extends DialogFragment {
    public static final String TAG = "SelectFolderDialog";

    public interface IOnClickFolderMove {
        void onClickMyPDF();

        void onClickSDCard();

        void onClickDevice();

        void onClickCancel();
    }

    /**
     * Set in onCreateDialog and cleared in onDestroy, so it points at the latest dialog that was
     * built.
     */
    private static SelectFolderDialog sInstance;
    private IOnClickFolderMove mListener;

    public static SelectFolderDialog newInstance(IOnClickFolderMove listener) {
        SelectFolderDialog dialog = new SelectFolderDialog();
        dialog.mListener = listener;
        return dialog;
    }

    /**
     * The dialog now shown, else null.
     */
    public static SelectFolderDialog getInstance() {
        return sInstance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recorded here rather than in newInstance, so only a dialog that is actually shown
        // becomes reachable.
        sInstance = this;
        View view = View.inflate(requireContext(), R.layout.dialog_select_folder, null);
        view.findViewById(R.id.tvMyPdf).setOnClickListener(v -> mListener.onClickMyPDF());
        view.findViewById(R.id.tvSdCard).setOnClickListener(v -> mListener.onClickSDCard());
        view.findViewById(R.id.tvDevice).setOnClickListener(v -> mListener.onClickDevice());
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.move_to)
                .setView(view)
                .setNegativeButton(R.string.cancel, (dialog, which) -> mListener.onClickCancel())
                .create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference only when it still points at this dialog, so destroying an older
        // dialog does not erase a newer one's reference.
        if (sInstance == this) {
            sInstance = null;
        }
    }
}
