/*
 * Finds removable storage roots and checks persisted document-tree grants. On Android 11 and up
 * the StorageManager volume list is read directly. Below that, the roots are cut out of the app's
 * per-volume external files folders.
 */
package com.ixvarex.pdfscannerandroid.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {

    /**
     * The root paths of the mounted removable volumes (SD cards); empty when no card is in.
     */
    public static String[] getStorageDirectoriesSdCard(Context context) {
        List<String> roots = new ArrayList<>();
        // StorageVolume.getDirectory exists only from API 30 (R).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager storageManager = context.getSystemService(StorageManager.class);
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                File directory = volume.getDirectory();
                // A volume counts only when it is removable, mounted and has a directory, so an
                // unmounted card yields nothing.
                if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState())
                        && directory != null) {
                    roots.add(directory.getPath());
                }
            }
        } else {
            // Index 0 is the primary shared storage, so the loop starts at 1. An entry is null
            // when its volume is not available.
            File[] dirs = context.getExternalFilesDirs(null);
            for (int i = 1; i < dirs.length; i++) {
                if (dirs[i] != null) {
                    String path = dirs[i].getPath();
                    int index = path.indexOf("/Android/data");
                    // Cutting before "/Android/data" turns
                    // "/storage/ABCD-1234/Android/data/app/files" into "/storage/ABCD-1234"; a
                    // path without that part is kept whole.
                    roots.add(index < 0 ? path : path.substring(0, index));
                }
            }
        }
        return roots.toArray(new String[0]);
    }

    /**
     * True when the app holds a persisted write grant for the URI.
     */
    public static boolean checkUri(Activity activity, Uri uri) {
        for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions()) {
            // This is exact Uri equality, so neither a grant on a parent tree nor a read-only
            // grant counts.
            if (permission.getUri().equals(uri) && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }
}
