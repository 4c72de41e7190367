/*
 * Shared helpers for the app: preferences in the private "PdfScanner" file, an app-wide tap guard,
 * soft keyboard control, the status bar color, the package name and cache temp paths. Everything
 * reaches the system through MyApplication.getContext(), so the application must exist first. Some
 * helpers are static and others go through shared(); both read the same preference file.
 */
package com.ixvarex.pdfscannerandroid.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.ixvarex.pdfscannerandroid.MyApplication;
import com.ixvarex.pdfscannerandroid.R;

import java.io.File;

public class Utils {
    private static final String PREFERENCES_NAME = "PdfScanner";
    private static final String KEY_SWITCH_LAYOUT = "SWITCH_LAYOUT";
    private static final long CLICK_INTERVAL = 500;

    /**
     * An eager single instance that holds no state of its own.
     */
    private static final Utils sInstance = new Utils();
    /**
     * One timestamp for every caller, so a tap on any control blocks taps on all others for
     * CLICK_INTERVAL.
     */
    private static long sLastClickTime;

    public static Utils shared() {
        return sInstance;
    }

    private static SharedPreferences getPreferences() {
        return MyApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getSharedPreference(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public void setSharedPreference(String key, String value) {
        // apply() writes to disk asynchronously, but later reads through getPreferences see the
        // new value at once.
        getPreferences().edit().putString(key, value).apply();
    }

    public void setSharedPreferenceUri(String key, Uri uri) {
        // Stored as toString so that getSharedPreferenceUri can rebuild it with Uri.parse.
        setSharedPreference(key, uri.toString());
    }

    /**
     * Uri.EMPTY when nothing is stored under the key.
     */
    public static Uri getSharedPreferenceUri(String key) {
        String uri = getPreferences().getString(key, null);
        return uri == null ? Uri.EMPTY : Uri.parse(uri);
    }

    public void removeKey(String key) {
        getPreferences().edit().remove(key).apply();
    }

    /**
     * The saved layout type: 1 (list) when none is saved.
     */
    public static int getSwitchLayout() {
        return getPreferences().getInt(KEY_SWITCH_LAYOUT, 1);
    }

    public static void setSwitchLayout(int type) {
        getPreferences().edit().putInt(KEY_SWITCH_LAYOUT, type).apply();
    }

    /**
     * False for a click less than CLICK_INTERVAL ms after the last one it let through.
     */
    public static boolean onClickSafe() {
        long now = SystemClock.elapsedRealtime();
        // With the last pass at 10 000 ms, a tap at 10 499 gives 499 < 500 and is dropped. A tap
        // at 10 500 passes and becomes the new mark. Dropped taps never move the mark.
        if (now - sLastClickTime < CLICK_INTERVAL) {
            return false;
        }
        sLastClickTime = now;
        return true;
    }

    private static InputMethodManager getInputMethodManager() {
        return (InputMethodManager) MyApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public boolean checkKeyboardVisible() {
        return getInputMethodManager().isAcceptingText();
    }

    public void showHideKeyBoard(Activity activity, boolean show) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view is used instead, so hiding still has a window
        // token.
        showHideKeyBoard(show, view != null ? view : activity.getWindow().getDecorView());
    }

    public void showHideKeyBoard(boolean show, View view) {
        if (show) {
            // Focus comes first because showSoftInput acts on the view that has focus.
            view.requestFocus();
            getInputMethodManager().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            getInputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setStatusBar(Activity activity) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }

    public static String getPackageName() {
        return MyApplication.getContext().getPackageName();
    }

    /**
     * The path of fileName in the given sub-folder of the app's cache dir; the folder is created.
     */
    public static String getTempPath(String folder, String fileName) {
        File dir = new File(MyApplication.getContext().getCacheDir(), folder);
        // mkdirs also makes missing parents and leaves an existing folder alone; the file itself
        // is not created.
        dir.mkdirs();
        return new File(dir, fileName).getPath();
    }
}
