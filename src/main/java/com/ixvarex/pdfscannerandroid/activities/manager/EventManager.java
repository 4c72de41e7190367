/*
 * Does the file operations behind delete, rename and move, working on java.io.File. A delete walks
 * down a folder and removes its contents before the folder itself; a move first tries a rename and
 * falls back to a copy followed by a delete of the source. getVolumePath joins the SD card roots
 * that StorageUtil reports.
 */
package com.ixvarex.pdfscannerandroid.activities.manager;

import android.text.TextUtils;

import com.ixvarex.pdfscannerandroid.MyApplication;
import com.ixvarex.pdfscannerandroid.utilities.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class EventManager {

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteFile(File file) {
        // listFiles gives null for a plain file or a folder that can't be read, which ends the
        // recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // Runs after the contents are gone because File.delete removes only empty folders; its
        // result is not checked.
        file.delete();
    }

    /**
     * True when it renamed; an existing target is never overwritten.
     */
    public static boolean renameInSDCard(File from, File to) {
        return !to.exists() && from.renameTo(to);
    }

    /**
     * Moves the file or folder into the folder under its own name; false when that name is taken
     * there or the move fails. Where a rename cannot move it (another volume), it is copied and the
     * original deleted.
     */
    public static boolean moveToSDCard(File item, File folder) {
        // The item keeps its own name: moving /sdcard/a.pdf into folder X targets X/a.pdf.
        File target = new File(folder, item.getName());
        if (target.exists()) {
            return false;
        }
        // A rename moves the item at once within the same volume; it returns false across volumes,
        // which leads to the copy below.
        if (item.renameTo(target)) {
            return true;
        }
        try {
            copy(item, target);
        } catch (IOException e) {
            // Removes whatever part of the copy was written, so a failed move leaves only the
            // source.
            deleteFile(target);
            return false;
        }
        // The source is deleted only after the whole copy has succeeded.
        deleteFile(item);
        return true;
    }

    private static void copy(File from, File to) throws IOException {
        // A non-null list means a folder: it is created at the target, then each child is copied
        // under the same name.
        File[] children = from.listFiles();
        if (children != null) {
            // mkdirs returns false when the folder already exists, so copying into an existing
            // folder fails too.
            if (!to.mkdirs()) {
                throw new IOException("Cannot create " + to);
            }
            for (File child : children) {
                copy(child, new File(to, child.getName()));
            }
            return;
        }
        try (FileChannel in = new FileInputStream(from).getChannel();
             FileChannel out = new FileOutputStream(to).getChannel()) {
            // Copies the file's bytes through channels; both streams are closed by
            // try-with-resources.
            in.transferTo(0, in.size(), out);
        }
    }

    /**
     * The mounted SD card roots in one string, so that it contains a card's volume id while that
     * card is in.
     */
    public static String getVolumePath() {
        // Roots are separated by ";"; with no card mounted the joined string is empty.
        return TextUtils.join(";", StorageUtil.getStorageDirectoriesSdCard(MyApplication.getContext()));
    }
}
