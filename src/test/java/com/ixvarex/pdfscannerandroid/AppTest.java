/*
 * Shared base of the UI tests. Before each test a fresh card folder is made under the JUnit
 * temporary folder, AsyncTask work is set to run inline, and storage permission is granted. Tests
 * then lay out files with file, pdf and folder, call start(), and drive the screen through view,
 * item, click and names. Main-looper work runs only when a helper idles it, so every action that
 * changes the screen ends with idle().
 */
package com.ixvarex.pdfscannerandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvarex.pdfscannerandroid.activities.MainActivity;
import com.ixvarex.pdfscannerandroid.activities.adapter.FileFolderAdapter;
import com.ixvarex.pdfscannerandroid.utilities.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as MainActivity on a stand-in SD card and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected File card;
    protected MainActivity activity;

    @Before
    public void insertCard() {
        card = HostStandIns.insertSdCard(temp.getRoot());
        // The click guard's last click outlives a test; the clock does not.
        ReflectionHelpers.setStaticField(Utils.class, "sLastClickTime", 0L);
        // Runnable::run makes each AsyncTask body run at once on the calling thread; its results
        // still wait on the main looper until it is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected File file(String path, String content) throws IOException {
        File file = new File(card, path);
        // Parents are made first, so nested paths such as "Docs/inner.pdf" work.
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            writer.write(content);
        }
        return file;
    }

    protected File pdf(String path) throws IOException {
        // A small text file that begins with the %PDF header; listing goes by the ".pdf" name, not
        // by the content.
        return file(path, "%PDF-1.4\n1 0 obj << /Type /Pages /Count 1 >> endobj\n2 0 obj << /Type /Page >> endobj\n");
    }

    protected File folder(String path) {
        File folder = new File(card, path);
        folder.mkdirs();
        return folder;
    }

    protected void start() {
        // setup() runs create, start and resume. Each call builds a new activity and replaces the
        // field.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Starts the app and grants it the card through the picker. */
    protected void startWithAccess() {
        start();
        HostStandIns.answerPicker(activity, new android.content.Intent().setData(HostStandIns.CARD_TREE_URI));
        idle();
    }

    protected void idle() {
        // Runs main-looper tasks that fall due within the next 10 ms of the Robolectric clock,
        // advancing the clock by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Waits for work on other threads, running what it posts to the main thread. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of a 10 ms sleep, about two seconds in all. The main looper is idled
        // each round so callbacks posted from worker threads run. The assertion fails the test on
        // timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected RecyclerView list() {
        return activity.findViewById(R.id.rcListItem);
    }

    protected List<String> names() {
        // Reads the adapter, so off-screen items count too; the adapter must be a
        // FileFolderAdapter.
        FileFolderAdapter adapter = (FileFolderAdapter) list().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(new File(adapter.getItem(i).getPath()).getName());
        }
        return names;
    }

    protected View item(int position) {
        // Idling lets a pending layout create view holders; a position that is not laid out gives
        // null here and fails.
        idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap past the 500 ms click guard. */
    protected void click(View view) {
        // Moving the clock on by one second puts the tap past Utils' click interval, whatever the
        // last tap was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        idle();
    }

    protected void clickItem(int position) {
        click(item(position));
    }

    protected static EditText findEditText(View view) {
        // Depth-first: children are searched before the view itself, and the first EditText found
        // wins. The result is null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }
}
