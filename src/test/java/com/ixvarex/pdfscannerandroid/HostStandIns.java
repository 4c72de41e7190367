/*
 * Gives the tests static helpers that register a removable volume with the shadowed
 * StorageManager, answer the last activity started for a result, and take the share out of a
 * started chooser, along with two shadows that let PdfRenderer code run. CARD_TREE_URI is the tree
 * URI for the root of the volume named by VOLUME_ID ("%3A" is an encoded colon), so a picker
 * answer built from it points at the same volume that insertSdCard registers.
 */
package com.ixvarex.pdfscannerandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's parts that the tests stand in for: the SD card, the document-tree picker, the share
 * targets and the platform's PDF renderer.
 */
public final class HostStandIns {
    /**
     * The one id names the card's folder and its registered volume and ends CARD_TREE_URI, which
     * keeps the three in step.
     */
    public static final String VOLUME_ID = "1234-ABCD";
    public static final Uri CARD_TREE_URI =
            Uri.parse("content://com.android.externalstorage.documents/tree/" + VOLUME_ID + "%3A");

    /**
     * Stands in for an SD card: a removable, mounted storage volume on a folder named like its
     * volume id.
     */
    public static File insertSdCard(File parent) {
        File root = new File(parent, VOLUME_ID);
        root.mkdirs();
        StorageManager storageManager = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // The folder is registered as the path of a mounted, removable volume owned by the current
        // user.
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder(VOLUME_ID, root, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        return root;
    }

    /**
     * Stands in for the document-tree picker: answers the request the app started last with data
     * (null: the user left it without choosing). Returns that request.
     */
    public static Intent answerPicker(Activity activity, Intent data) {
        // The request is taken from the started-for-result queue, and the head of the plain
        // started-activity queue is popped too, so a later nextShare or peekNextStartedActivity
        // does not see it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        // The result code is always RESULT_OK; only a null data marks a pick with nothing chosen.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        return request;
    }

    /**
     * Stands in for a share target: the share carried by the chooser the app started last, or
     * null.
     */
    public static Intent nextShare(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share travels as the chooser's EXTRA_INTENT; with no started activity the result is
        // null.
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Stands in for the platform's PDF renderer, which cannot run under Robolectric: it counts the
     * file's page objects ("/Type /Page") and draws nothing. Registered in robolectric.properties.
     */
    @Implements(PdfRenderer.class)
    public static class ShadowPdfRenderer {
        /**
         * Kept so that openPage can hand the real renderer to the page constructor.
         */
        @RealObject
        private PdfRenderer realRenderer;
        private int pageCount;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            // ISO-8859-1 maps each byte to one char, so binary parts of the file never fail to
            // decode and the pattern sees the bytes one for one.
            String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(),
                    StandardCharsets.ISO_8859_1);
            // A file without the header fails here with the same IOException type the renderer's
            // caller has to handle.
            if (!text.startsWith("%PDF")) {
                throw new IOException("not a PDF");
            }
            // The lookahead skips "/Type /Pages", the page-tree node, so PreviewTest's sample with
            // one Pages and three Page objects counts 3.
            Matcher matcher = Pattern.compile("/Type\\s*/Page(?!s)").matcher(text);
            while (matcher.find()) {
                pageCount++;
            }
        }

        @Implementation
        protected int getPageCount() {
            return pageCount;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Builds a real Page through its constructor, which ShadowPage intercepts; the index
            // is not checked against pageCount.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }
    }

    /**
     * Stands in for a page of the platform's PDF renderer: a Letter-sized page that draws
     * nothing.
     */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return 612;
        }

        @Implementation
        protected int getHeight() {
            return 792;
        }

        /**
         * The bitmap is left exactly as the caller allocated it.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
