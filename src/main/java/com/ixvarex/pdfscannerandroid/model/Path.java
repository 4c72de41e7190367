/*
 * The base listing item for folders and PDF files. The path is fixed at construction, while the
 * checked flag starts false and changes with selection.
 */
package com.ixvarex.pdfscannerandroid.model;

/**
 * An item of a listing: its absolute path and whether it is checked in select mode.
 */
public class Path {
    private final String mPath;
    private boolean mIsChecked;

    public Path(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public void setChecked(boolean checked) {
        mIsChecked = checked;
    }
}
