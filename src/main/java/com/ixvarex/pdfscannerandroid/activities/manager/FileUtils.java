/*
 * Hands files to other apps and picks names that do not clash with a listing. Files are shared as
 * FileProvider content URIs through the system chooser, with read access granted to the receiving
 * app. Renames go through getFreeName, which numbers the wanted name until no item of the given
 * list has it.
 */
package com.ixvarex.pdfscannerandroid.activities.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import com.ixvarex.pdfscannerandroid.R;
import com.ixvarex.pdfscannerandroid.model.Path;
import com.ixvarex.pdfscannerandroid.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileUtils {

    /**
     * The authority is the package name plus ".provider", so a FileProvider must be declared under
     * exactly that authority; getUriForFile throws IllegalArgumentException for a file outside the
     * provider's configured paths.
     */
    private static Uri getUri(Context context, File file) {
        return FileProvider.getUriForFile(context, Utils.getPackageName() + ".provider", file);
    }

    public static void shareFile(File file, String mimeType, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, getUri(activity, file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static void shareMultipleFiles(Activity activity, List<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(getUri(activity, new File(path)));
        }
        // Every item is sent under the single type application/pdf.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("application/pdf")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * The new name with the file's extension; when an item of the list already has it, the first
     * free of "name (1).ext", "name (2).ext" and so on.
     */
    public static String getDuplicateNameInSDCard(File file, List<Path> paths, String name) {
        String fileName = file.getName();
        // The extension runs from the last dot: "report.v2.pdf" gives ".pdf", and "README" gives
        // "".
        int dot = fileName.lastIndexOf('.');
        return getFreeName(paths, name, dot < 0 ? "" : fileName.substring(dot));
    }

    /**
     * The same for a folder, with no extension.
     */
    public static String getDuplicateFolderNameInSDCard(File folder, List<Path> paths, String name) {
        return getFreeName(paths, name, "");
    }

    private static String getFreeName(List<Path> paths, String name, String extension) {
        // Only the last segment of each item's path is compared, and case counts: "Scan.pdf" does
        // not take "scan.pdf".
        Set<String> taken = new HashSet<>();
        for (Path path : paths) {
            taken.add(new File(path.getPath()).getName());
        }
        String freeName = name + extension;
        // Worked example: taken holds "scan.pdf" and "scan (1).pdf", name is "scan" and the
        // extension is ".pdf". The loop tries "scan.pdf", then "scan (1).pdf", and returns "scan
        // (2).pdf". It always ends, as the set is finite.
        for (int i = 1; taken.contains(freeName); i++) {
            freeName = name + " (" + i + ")" + extension;
        }
        return freeName;
    }

    /**
     * The volume id of a tree URI: its document id before ':'.
     */
    public static String getVolumeIdFromTreeUri(Uri treeUri) {
        // A tree document id of "ABCD-1234:Scans" gives "ABCD-1234"; an id with no ':' comes back
        // whole.
        return DocumentsContract.getTreeDocumentId(treeUri).split(":")[0];
    }
}
