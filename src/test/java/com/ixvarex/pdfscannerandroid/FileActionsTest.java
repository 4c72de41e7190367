/*
 * Drives the file list the way a user would under Robolectric: it selects rows in grid layout,
 * opens the per-row options dialog, answers confirmations and drags rows, then checks both the
 * files on the card folder and the names shown in the list. The helpers find each dialog fragment
 * by tag, clicking its list rows through shadows, then call idle so posted work runs before the
 * assertions. Every test creates its files first and calls startWithAccess before it touches any
 * view, because the helpers need the fragment tagged SdCardFragment.TAG to exist.
 */
package com.ixvarex.pdfscannerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ixvarex.pdfscannerandroid.activities.dialog.DialogFragmentShowOption;
import com.ixvarex.pdfscannerandroid.activities.dialog.SelectFolderDialog;
import com.ixvarex.pdfscannerandroid.activities.fragment.MoveToExternalFragment;
import com.ixvarex.pdfscannerandroid.activities.fragment.MoveToMyPdfFragment;
import com.ixvarex.pdfscannerandroid.activities.fragment.SdCardFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileActionsTest extends AppTest {

    /**
     * The long click on the first position starts the selection, and the other positions are added
     * with plain clicks; an empty positions array throws at positions[0].
     */
    private void selectInGrid(int... positions) {
        click(view(R.id.btnSwitchLayout));
        item(positions[0]).performLongClick();
        for (int i = 1; i < positions.length; i++) {
            clickItem(positions[i]);
        }
    }

    private FragmentManager childFragments() {
        // Dialogs opened from the list rows live in the child fragment manager of the
        // SdCardFragment, not in the activity's own manager; the chain throws if that fragment is
        // not shown yet.
        return activity.getSupportFragmentManager().findFragmentByTag(SdCardFragment.TAG).getChildFragmentManager();
    }

    /**
     * Throws if no fragment with the tag is shown, and assumes its dialog is an AlertDialog with a
     * list, as the option and destination dialogs are.
     */
    private static void chooseItem(FragmentManager fragments, String tag, int position) {
        DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag(tag);
        shadowOf(((AlertDialog) dialog.getDialog()).getListView()).performItemClick(position);
    }

    /**
     * option is a row of the options dialog, as the tests trace it: 0 shares the item (a folder is
     * zipped), 1 opens rename, and 3 opens the folder chooser for a move.
     */
    private void chooseOption(int position, int option) {
        click(item(position).findViewById(R.id.btnMore));
        chooseItem(childFragments(), DialogFragmentShowOption.TAG, option);
        idle();
    }

    /**
     * Takes whichever dialog Robolectric saw last, so it must run straight after the click that
     * opened the confirmation.
     */
    private void pressDialogButton(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Expects exactly one zip in the cache directory, so it can only be used once per test. Names
     * are sorted so the check does not depend on write order: "Docs/in.pdf" comes before "a.pdf"
     * because 'D' sorts before 'a'.
     */
    private List<String> zipEntries() throws Exception {
        File[] zips = activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(1, zips.length);
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (!entry.isDirectory()) {
                    entries.add(entry.getName());
                }
            }
        }
        Collections.sort(entries);
        return entries;
    }

    @Test
    public void deleteTheSelectionAfterConfirming() throws Exception {
        File a = pdf("a.pdf");
        File docs = folder("Docs");
        pdf("c.pdf");
        startWithAccess();
        selectInGrid(0, 1);

        click(view(R.id.btnDelete));
        // Cancelling must leave both the file and the folder in place; only the second delete
        // confirms.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.exists() && docs.exists());
        click(view(R.id.btnDelete));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits until the files are gone and the list has refreshed to just c.pdf, since these may
        // finish after the click has returned.
        waitFor(() -> !a.exists() && !docs.exists() && names().equals(Arrays.asList("c.pdf")));
        assertEquals(View.VISIBLE, view(R.id.toolbarNone).getVisibility());
    }

    @Test
    public void shareOnePdfOrZipASelectionWithAFolder() throws Exception {
        pdf("a.pdf");
        pdf("Docs/in.pdf");
        startWithAccess();
        // Folders are listed first, so position 1 is a.pdf and a single PDF is shared as itself
        // with a content URI.
        selectInGrid(1);

        click(view(R.id.btnShare));
        Intent share = HostStandIns.nextShare(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertEquals(View.VISIBLE, view(R.id.toolbarNone).getVisibility());

        // Selecting a.pdf and the Docs folder together makes the share a zip whose entries keep
        // the folder path.
        item(1).performLongClick();
        clickItem(0);
        click(view(R.id.btnShare));
        // The zip is written off the click, so the test waits until the chooser has been started
        // before reading it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("application/zip", HostStandIns.nextShare(activity).getType());
        assertEquals(Arrays.asList("Docs/in.pdf", "a.pdf"), zipEntries());
        assertEquals(View.VISIBLE, view(R.id.toolbarNone).getVisibility());
    }

    @Test
    public void moveTheSelectionToACardFolderAndAnItemToMyPdf() throws Exception {
        File a = pdf("a.pdf");
        File b = pdf("b.pdf");
        folder("Dest");
        startWithAccess();
        selectInGrid(1);

        click(view(R.id.btnMove));
        // Row 1 of the SD card folder list picks Dest here, so a.pdf ends up in Dest.
        moveTo(R.id.tvSdCard, MoveToExternalFragment.TAG, 1);
        assertTrue(new File(card, "Dest/a.pdf").exists() && !a.exists());
        assertEquals(Arrays.asList("Dest", "b.pdf"), names());
        assertEquals(activity.getString(R.string.move_success),
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.toolbarNone).getVisibility());
        // The folder chooser's static instance is cleared once the move has finished.
        assertEquals(null, SelectFolderDialog.getInstance());

        // After the move the list is Dest, b.pdf, so row 1 is b.pdf and option 3 moves that single
        // item without any selection.
        chooseOption(1, 3);
        moveTo(R.id.tvMyPdf, MoveToMyPdfFragment.TAG, 0);
        // My PDF destination row 0 is taken here as the PdfScanner folder at the external storage
        // root.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PdfScanner/b.pdf").exists() && !b.exists());
        assertEquals(Arrays.asList("Dest"), names());
    }

    /**
     * The kind of destination is clicked inside the select-folder dialog, found in the child
     * manager, but the folder list it opens is shown by the activity's manager; choice is a view
     * id and folder a row.
     */
    private void moveTo(int choice, String destinationTag, int folder) {
        DialogFragment select = (DialogFragment) childFragments().findFragmentByTag(SelectFolderDialog.TAG);
        click(select.getDialog().findViewById(choice));
        chooseItem(activity.getSupportFragmentManager(), destinationTag, folder);
        idle();
    }

    @Test
    public void moreOpensTheOptionsOnceAndSharesAFolderZipped() throws Exception {
        pdf("Docs/in.pdf");
        startWithAccess();

        click(item(0).findViewById(R.id.btnMore));
        click(item(0).findViewById(R.id.btnMore));
        // The second tap on More must not stack another options dialog, so the child manager still
        // holds a single fragment.
        assertEquals(1, childFragments().getFragments().size());
        chooseItem(childFragments(), DialogFragmentShowOption.TAG, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("application/zip", HostStandIns.nextShare(activity).getType());
        assertEquals(Arrays.asList("Docs/in.pdf"), zipEntries());
    }

    /**
     * The rename dialog from the list is found in the activity's manager under the tag "rename";
     * the name is typed without its extension.
     */
    private void rename(int position, String name) {
        chooseOption(position, 1);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("rename")).getDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void renameTakesAFreeNameAndKeepsTheSameName() throws Exception {
        File a = pdf("a.pdf");
        pdf("b.pdf");
        folder("Docs");
        folder("Old");
        startWithAccess();

        // The list is Docs, Old, a.pdf, b.pdf, so row 2 is a.pdf; renaming it to "b" clashes with
        // b.pdf and yields "b (1).pdf".
        rename(2, "b");
        File renamed = new File(card, "b (1).pdf");
        waitFor(() -> renamed.exists() && !a.exists() && names().contains("b (1).pdf"));
        // Renaming a file to its own name must keep it as "b (1).pdf", not step to "(2)".
        rename(names().indexOf("b (1).pdf"), "b (1)");
        // A name of only spaces is refused with the name_empty toast and nothing changes.
        rename(names().indexOf("b (1).pdf"), "  ");
        assertEquals(activity.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        // Folders clash too: renaming Docs to Old gives "Old (1)".
        rename(0, "Old");
        waitFor(() -> new File(card, "Old (1)").isDirectory() && !new File(card, "Docs").exists());
        assertEquals(Arrays.asList("Old", "Old (1)", "b (1).pdf", "b.pdf"), names());
    }

    /**
     * Presses 5 px below the source row's top, holds on the main looper past the long-press
     * timeout plus 100 ms so the drag begins, then moves and releases over the target with the
     * same down time, so the three events form one gesture.
     */
    private void drag(int from, int to) {
        View source = item(from);
        View target = item(to);
        long down = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, source.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        long later = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(down, later, MotionEvent.ACTION_MOVE, 10, target.getTop() + 5, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(down, later, MotionEvent.ACTION_UP, 10, target.getTop() + 5, 0));
        idle();
    }

    @Test
    public void dragAnItemOntoAFolderMovesItInside() throws Exception {
        File a = pdf("a.pdf");
        File b = pdf("b.pdf");
        pdf("c.pdf");
        folder("Dest");
        startWithAccess();

        // Row 1 is a.pdf and row 0 the Dest folder, so dropping the file on the folder moves it
        // inside.
        drag(1, 0);
        assertTrue(new File(card, "Dest/a.pdf").exists() && !a.exists());
        assertEquals(Arrays.asList("Dest", "b.pdf", "c.pdf"), names());
        // Dropping b.pdf on c.pdf, which is a file, leaves everything where it was.
        drag(1, 2);
        assertTrue(b.exists());
        assertEquals(Arrays.asList("Dest", "b.pdf", "c.pdf"), names());
    }
}
