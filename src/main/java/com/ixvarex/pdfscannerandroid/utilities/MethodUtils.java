/*
 * Builds one-level folder listings for the browser. loadDirectoryFiles turns a folder into a
 * FolderPath whose children are its sub-folders and PDF files. getFolderPathListOfDeviceSD applies
 * it to every SD card root that StorageUtil reports. Sub-folders come back with no children of
 * their own.
 */
package com.ixvarex.pdfscannerandroid.utilities;

import android.content.Context;

import com.ixvarex.pdfscannerandroid.model.FolderPath;
import com.ixvarex.pdfscannerandroid.model.PdfFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MethodUtils {

    /**
     * The folder with its sub-folders and its PDF files (".pdf" in any case) as children, folders
     * first, each group by name. Null when the folder cannot be listed.
     */
    public static FolderPath loadDirectoryFiles(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null when the path is not a folder or cannot be read.
        if (files == null) {
            return null;
        }
        // One case-insensitive sort serves both groups, so "A.PDF" comes before "b.pdf".
        Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        FolderPath folderPath = new FolderPath(folder.getPath());
        List<PdfFile> pdfFiles = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory()) {
                // Folders go straight in, while PDFs wait in their own list and are appended
                // after. This puts folders first and keeps each group in sorted order; any other
                // file is skipped.
                folderPath.getChildren().add(new FolderPath(file.getPath()));
            } else if (file.getName().toLowerCase().endsWith(".pdf")) {
                pdfFiles.add(new PdfFile(file.getPath()));
            }
        }
        folderPath.getChildren().addAll(pdfFiles);
        return folderPath;
    }

    /**
     * The listing of each SD card root, in order; a root that cannot be listed is left out.
     */
    public static List<FolderPath> getFolderPathListOfDeviceSD(Context context) {
        List<FolderPath> folderPaths = new ArrayList<>();
        for (String root : StorageUtil.getStorageDirectoriesSdCard(context)) {
            FolderPath folderPath = loadDirectoryFiles(new File(root));
            if (folderPath != null) {
                folderPaths.add(folderPath);
            }
        }
        return folderPaths;
    }
}
