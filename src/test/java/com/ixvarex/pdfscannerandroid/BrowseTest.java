/*
 * Tests browsing the card as a user would: the root listing, entering and leaving folders, back
 * key handling, list and grid layouts, search within a folder, grid selection and the tap guard.
 * Each test builds its files before start(), since the listing is read when the activity starts.
 */
package com.ixvarex.pdfscannerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixvarex.pdfscannerandroid.utilities.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class BrowseTest extends AppTest {

    @Test
    public void startListsTheCardRootFoldersFirstAndOnlyPdfs() throws Exception {
        pdf("b.pdf");
        pdf("A.PDF");
        file("notes.txt", "text");
        folder("Docs");
        start();

        assertEquals("SD card", ((TextView) view(R.id.tvTitle)).getText().toString());
        assertEquals(card.getPath(), ((TextView) view(R.id.tvPath)).getText().toString());
        // Folders come first, then PDFs sorted without case, so "A.PDF" precedes "b.pdf";
        // "notes.txt" is left out.
        assertEquals(Arrays.asList("Docs", "A.PDF", "b.pdf"), names());
        assertEquals(View.VISIBLE, list().getVisibility());
    }

    @Test
    public void emptyCardShowsTheEmptyView() {
        start();

        assertEquals(View.VISIBLE, view(R.id.iclEmpty).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void foldersOpenAndBackGoesUpThenExits() throws Exception {
        pdf("Docs/inner.pdf");
        folder("Old");
        start();

        clickItem(0);
        assertEquals(Arrays.asList("inner.pdf"), names());
        assertEquals("Docs", ((TextView) view(R.id.tvTitle)).getText().toString());
        // The back button shows only below the root; at the root it is GONE.
        assertEquals(View.VISIBLE, view(R.id.btnBack).getVisibility());
        click(view(R.id.btnBack));
        assertEquals(Arrays.asList("Docs", "Old"), names());
        assertEquals(View.GONE, view(R.id.btnBack).getVisibility());

        clickItem(0);
        pressBackKey();
        assertEquals(Arrays.asList("Docs", "Old"), names());

        // The folder is deleted after the listing was loaded, so it still shows, and opening it
        // gives the toast.
        new java.io.File(card, "Old").delete();
        clickItem(1);
        assertEquals(activity.getString(R.string.directory_not_exist), ShadowToast.getTextOfLatestToast());

        // At the root, the first back press only warns; the second finishes the activity.
        pressBackKey();
        assertEquals(activity.getString(R.string.back_to_outApp), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBackKey();
        assertTrue(activity.isFinishing());
    }

    private void pressBackKey() {
        // Both down and up are sent, as a real key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void switchTogglesListAndGridAndIsRemembered() {
        start();
        assertTrue(list().getLayoutManager() instanceof LinearLayoutManager);
        // GridLayoutManager extends LinearLayoutManager, so the first check alone cannot tell the
        // two apart.
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);

        click(view(R.id.btnSwitchLayout));
        assertEquals(3, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        // A new activity keeps the grid because the choice is stored in preferences.
        start();
        assertEquals(3, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());

        click(view(R.id.btnSwitchLayout));
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void searchFiltersTheFolderAndComesBackFromAResult() throws Exception {
        pdf("Scan1.pdf");
        pdf("notes.pdf");
        pdf("scans/in.pdf");
        start();

        click(view(R.id.btnSearch));
        EditText search = view(R.id.edtSearch);
        search.setText("scan");
        // The search "scan" matches without case and only within the current folder: "scans" and
        // "Scan1.pdf" match, but not "in.pdf" inside scans.
        assertEquals(Arrays.asList("scans", "Scan1.pdf"), names());
        search.setText("zzz");
        assertEquals(View.VISIBLE, view(R.id.tvNoResultFound).getVisibility());
        click(view(R.id.tvCancelSearch));
        assertEquals(Arrays.asList("scans", "notes.pdf", "Scan1.pdf"), names());
        assertEquals(View.VISIBLE, view(R.id.toolbarNone).getVisibility());

        click(view(R.id.btnSearch));
        search.setText("scan");
        // Opening a result and coming back restores search mode, the query and the filtered list.
        clickItem(0);
        assertEquals(Arrays.asList("in.pdf"), names());
        click(view(R.id.btnBack));
        assertEquals(View.VISIBLE, view(R.id.toolbarSearch).getVisibility());
        assertEquals("scan", search.getText().toString());
        assertEquals(Arrays.asList("scans", "Scan1.pdf"), names());
    }

    @Test
    public void longPressInTheGridSelectsAndSelectAllToggles() throws Exception {
        pdf("a.pdf");
        pdf("b.pdf");
        folder("Docs");
        start();
        click(view(R.id.btnSwitchLayout));

        // In the grid, a long press selects one item. Select-all then counts all three, and
        // unchecking it ends select mode.
        item(1).performLongClick();
        assertEquals(View.VISIBLE, view(R.id.toolbarSelected).getVisibility());
        assertEquals("1 Item", ((TextView) view(R.id.tvCountItem)).getText().toString());
        click(view(R.id.cbAll));
        assertEquals("3 Items", ((TextView) view(R.id.tvCountItem)).getText().toString());
        click(view(R.id.cbAll));
        assertEquals(View.VISIBLE, view(R.id.toolbarNone).getVisibility());

        item(0).performLongClick();
        // Cancel also leaves select mode.
        click(view(R.id.tvCancelSelect));
        assertEquals(View.VISIBLE, view(R.id.toolbarNone).getVisibility());
        assertEquals(View.GONE, view(R.id.toolbarSelected).getVisibility());
    }

    @Test
    public void clickGuardDropsASecondTapWithin500ms() {
        // With the last click reset to 0, 10 000 − 0 passes. The same instant again gives 0 < 500
        // and is dropped. Then 10 500 − 10 000 = 500 is not below 500, so it passes.
        android.os.SystemClock.setCurrentTimeMillis(10_000);
        assertTrue(Utils.onClickSafe());
        assertFalse(Utils.onClickSafe());
        android.os.SystemClock.setCurrentTimeMillis(10_500);
        assertTrue(Utils.onClickSafe());
    }
}
