/*
 * Opens a PDF from the list in the preview fragment and checks its title and its one view per
 * page, then goes back, deletes from the preview, and renames from it. The fragment is reached
 * through its static getInstance, and after each action the test checks whether it is still added
 * and what the list shows.
 */
package com.ixvarex.pdfscannerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvarex.pdfscannerandroid.activities.fragment.PreviewPDFLocalFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

public class PreviewTest extends AppTest {

    /**
     * getView is null once the fragment has been removed, so this only works while the preview is
     * shown.
     */
    private View preview(int id) {
        return PreviewPDFLocalFragment.getInstance().getView().findViewById(id);
    }

    @Test
    public void previewShowsThePagesAndReportsBackDeleteAndRename() throws Exception {
        // Three "/Type /Page" objects and one "/Type /Pages" give a page count of 3 under
        // ShadowPdfRenderer, hence three children in llPages.
        File three = file("three.pdf", "%PDF-1.4\n1 0 obj << /Type /Pages /Count 3 >> endobj\n"
                + "2 0 obj << /Type /Page >> endobj\n3 0 obj << /Type /Page >> endobj\n4 0 obj << /Type /Page >> endobj\n");
        File other = pdf("other.pdf");
        startWithAccess();

        // Rows are sorted by name, so row 1 is three.pdf and row 0 other.pdf.
        clickItem(1);
        assertEquals("three.pdf", ((TextView) preview(R.id.tvTitlePreview)).getText().toString());
        assertEquals(3, ((ViewGroup) preview(R.id.llPages)).getChildCount());
        click(preview(R.id.btnBackPreview));
        assertFalse(PreviewPDFLocalFragment.getInstance().isAdded());

        clickItem(1);
        click(preview(R.id.btnDeletePreview));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the delete removes the file and closes the preview.
        assertFalse(three.exists() || PreviewPDFLocalFragment.getInstance().isAdded());
        assertEquals(Arrays.asList("other.pdf"), names());

        clickItem(0);
        click(preview(R.id.btnRenamePreview));
        // From the preview, the rename dialog lives in the fragment's child manager rather than
        // the activity's.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) PreviewPDFLocalFragment.getInstance()
                .getChildFragmentManager().findFragmentByTag("rename")).getDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("renamed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the bare name is typed; the ".pdf" extension is kept and the title follows the new
        // name.
        assertTrue(new File(card, "renamed.pdf").exists() && !other.exists());
        assertEquals("renamed.pdf", ((TextView) preview(R.id.tvTitlePreview)).getText().toString());
        assertEquals(Arrays.asList("renamed.pdf"), names());
    }
}
