/*
 * Hosts the app's screens in the activity's content view: the SD card fragment is added on first
 * creation, and Back goes to whichever fragment is now on top before the activity's own handling.
 */
package com.ixvarex.pdfscannerandroid.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixvarex.pdfscannerandroid.activities.callback.IOnBackPressed;
import com.ixvarex.pdfscannerandroid.activities.fragment.SdCardFragment;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the FragmentManager restores the fragment it already had, so adding
        // again only when there is no saved state keeps a second copy from stacking on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, SdCardFragment.newInstance(), SdCardFragment.TAG)
                    .commit();
        }
    }

    /**
     * The fragment on top of android.R.id.content handles Back first when it is an
     * IOnBackPressed; the activity's own Back runs only when it answers false.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (!(fragment instanceof IOnBackPressed) || !((IOnBackPressed) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
