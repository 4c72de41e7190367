/*
 * Tests how the app gets SD card access: the document tree picker, the stored TREE_URI with its
 * persisted grant, the PERMISSION_SDCARD record of a refusal, and the runtime storage permission
 * asked on start.
 */
package com.ixvarex.pdfscannerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.ixvarex.pdfscannerandroid.utilities.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AccessTest extends AppTest {

    @Test
    public void thePickerIsAskedUntilTheCardIsGranted() {
        startWithAccess();
        assertEquals(HostStandIns.CARD_TREE_URI, Utils.getSharedPreferenceUri("TREE_URI"));
        assertEquals(HostStandIns.CARD_TREE_URI,
                activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // With the grant persisted, a fresh start asks for no picker.
        start();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A different tree URI, which the persisted grant does not match, brings the picker back
        // on the next start.
        Utils.shared().setSharedPreferenceUri("TREE_URI",
                Uri.parse("content://com.android.externalstorage.documents/tree/9999-0000%3A"));
        start();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aDeniedCardAsksAgainBeforeDelete() throws Exception {
        pdf("a.pdf");
        start();
        // When the picker is answered with null, no tree is stored and DENIED is recorded.
        Intent request = HostStandIns.answerPicker(activity, null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        assertEquals("DENIED", Utils.shared().getSharedPreference("PERMISSION_SDCARD", ""));

        click(view(R.id.btnSwitchLayout));
        item(0).performLongClick();
        // With the card refused, delete opens the picker again instead of a confirm dialog.
        click(view(R.id.btnDelete));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void resumeAsksForStorageOnlyWhenNotGranted() {
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Once the permission is denied at the system level, the next start asks for
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
