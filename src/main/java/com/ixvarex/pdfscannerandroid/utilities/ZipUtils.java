/*
 * Zips files and folders off the main thread and reports the outcome on the main thread. zip()
 * opens one ZipOutputStream for all items and hands each one to addEntry, which recurses through
 * folders and copies file bytes. Any IOException ends the whole run as a failure.
 */
package com.ixvarex.pdfscannerandroid.utilities;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public interface IZipCallback {
        void onZipFinished(boolean success);
    }

    public static void zip(String path, String zipPath, IZipCallback callback) {
        zip(Collections.singletonList(path), zipPath, callback);
    }

    /**
     * Writes one zip of the files and folders on a worker thread, each entry named from the
     * item's own name down; the callback runs on the main thread.
     */
    public static void zip(List<String> paths, String zipPath, IZipCallback callback) {
        new Thread(() -> {
            boolean success = true;
            // try-with-resources closes, and so finishes, the archive before the callback runs, so
            // a reported success means the file is complete.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
                for (String path : paths) {
                    File file = new File(path);
                    addEntry(out, file, file.getName());
                }
            } catch (IOException e) {
                success = false;
            }
            // A lambda may capture only effectively final locals, hence the copy.
            final boolean result = success;
            // Posting to the main looper lets the callback touch views.
            new Handler(Looper.getMainLooper()).post(() -> callback.onZipFinished(result));
        }).start();
    }

    private static void addEntry(ZipOutputStream out, File file, String name) throws IOException {
        File[] children = file.listFiles();
        // Only a folder gives non-null children, so this branch handles folders. Zipping "/x/Docs"
        // that holds a.pdf writes "Docs/" and then "Docs/a.pdf". The trailing slash marks a folder
        // entry and keeps empty folders in the archive.
        if (children != null) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            for (File child : children) {
                addEntry(out, child, name + "/" + child.getName());
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
        out.closeEntry();
    }
}
