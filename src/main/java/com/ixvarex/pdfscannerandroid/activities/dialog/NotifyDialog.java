/*
 * Builds a delete confirmation AlertDialog once in the constructor and shows it on demand, routing
 * its buttons and its dismissal to one listener.
 */
package com.ixvarex.pdfscannerandroid.activities.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.ixvarex.pdfscannerandroid.R;

/**
 * A confirmation: accept and cancel call their listener methods, and every dismissal
 * onDismissDialog.
 */
public class NotifyDialog {

    public enum Type {
        DELETE_NOTIFY
    }

    public interface OnClickListener {
        void onClickAccept();

        void onClickCancel();

        void onDismissDialog();
    }

    private final AlertDialog mDialog;

    /**
     * Pressing either button also closes the dialog, so onDismissDialog follows onClickAccept or
     * onClickCancel, and it also runs alone when the dialog is dismissed another way.
     */
    private NotifyDialog(Activity activity, OnClickListener listener) {
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_message)
                .setPositiveButton(R.string.delete, (dialog, which) -> listener.onClickAccept())
                .setNegativeButton(R.string.cancel, (dialog, which) -> listener.onClickCancel())
                .setOnDismissListener(dialog -> listener.onDismissDialog())
                .create();
    }

    /**
     * DELETE_NOTIFY, the only type, is the delete confirmation.
     */
    public static NotifyDialog newInstance(Activity activity, Type type, OnClickListener listener) {
        return new NotifyDialog(activity, listener);
    }

    public void show() {
        mDialog.show();
    }
}
