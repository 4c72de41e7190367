/*
 * Lets a fragment take Back before its activity; true means the fragment handled the press.
 */
package com.ixvarex.pdfscannerandroid.activities.callback;

public interface IOnBackPressed {
    boolean onBackPressed();
}
