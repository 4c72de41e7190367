/*
 * Lists the folders a move can go to and moves the given paths into the one tapped. The target
 * chooses the root, and the dialog offers that root plus its direct subfolders. A tap moves each
 * path in turn and reports success with every path and a message; cancel reports onCancelMove.
 */
package com.ixvarex.pdfscannerandroid.activities.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvarex.pdfscannerandroid.R;
import com.ixvarex.pdfscannerandroid.activities.manager.EventManager;
import com.ixvarex.pdfscannerandroid.model.FolderPath;
import com.ixvarex.pdfscannerandroid.model.Path;
import com.ixvarex.pdfscannerandroid.utilities.MethodUtils;
import com.ixvarex.pdfscannerandroid.utilities.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The destination of a move: the target's root and the folders in it, leaving out the items being
 * moved. Target 0 is My PDF (the "PdfScanner" folder of device storage), 1 device storage and 2
 * the SD card.
 */
public class MoveToMyPdfFragment extends DialogFragment {
    public static final String TAG = "MoveToMyPdfFragment";

    public interface IOnMoveSuccess {
        void onMoveSuccess(List<String> paths, String message);

        void onCancelMove();
    }

    private IOnMoveSuccess mListener;
    /**
     * Absolute paths of the items being moved; used both to move them and to hide them from the
     * folder list.
     */
    private List<String> mPaths;
    private int mTarget;

    public static MoveToMyPdfFragment newInstance(IOnMoveSuccess listener, List<String> paths, int target) {
        return init(new MoveToMyPdfFragment(), listener, paths, target);
    }

    /**
     * Generic so each subclass's factory gets back its own type while the fields are set in one
     * place.
     */
    static <T extends MoveToMyPdfFragment> T init(T fragment, IOnMoveSuccess listener, List<String> paths, int target) {
        MoveToMyPdfFragment moveFragment = fragment;
        moveFragment.mListener = listener;
        moveFragment.mPaths = paths;
        moveFragment.mTarget = target;
        return fragment;
    }

    private File getRoot() {
        if (mTarget == 0) {
            File myPdf = new File(Environment.getExternalStorageDirectory(), "PdfScanner");
            // Creates the folder on first use so it can be listed and moved into; the result of
            // mkdirs is not checked.
            myPdf.mkdirs();
            return myPdf;
        } else if (mTarget == 1) {
            return Environment.getExternalStorageDirectory();
        }
        // Any target other than 0 or 1 uses the first SD card root that StorageUtil returns.
        return new File(StorageUtil.getStorageDirectoriesSdCard(requireContext())[0]);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        File root = getRoot();
        List<File> folders = new ArrayList<>();
        List<String> names = new ArrayList<>();
        folders.add(root);
        // The root is listed first under its full path; subfolders below it show only their names,
        // and folders and names share indexes so a tap's index picks the right File.
        names.add(root.getPath());
        FolderPath rootPath = MethodUtils.loadDirectoryFiles(root);
        if (rootPath != null) {
            for (Path child : rootPath.getChildren()) {
                // Paths are compared as strings, so a folder being moved is left out of the list
                // of places it could move into.
                if (child instanceof FolderPath && !mPaths.contains(child.getPath())) {
                    folders.add(new File(child.getPath()));
                    names.add(new File(child.getPath()).getName());
                }
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.move_to)
                .setItems(names.toArray(new String[0]), (dialog, which) -> moveTo(folders.get(which)))
                .setNegativeButton(R.string.cancel, (dialog, which) -> mListener.onCancelMove())
                .create();
    }

    private void moveTo(File folder) {
        for (String path : mPaths) {
            // Stops at the first item that can't be moved: a toast is shown and the listener is
            // not called, while items moved before it stay in their new folder.
            if (!EventManager.moveToSDCard(new File(path), folder)) {
                Toast.makeText(getContext(), R.string.cant_move, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        mListener.onMoveSuccess(mPaths, getString(R.string.move_success));
    }
}
