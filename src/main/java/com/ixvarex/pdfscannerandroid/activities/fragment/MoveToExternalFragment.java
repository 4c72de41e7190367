/*
 * Shows the move destination dialog for device storage or the SD card; everything except the type
 * comes from MoveToMyPdfFragment through its shared init.
 */
package com.ixvarex.pdfscannerandroid.activities.fragment;

import java.util.List;

/**
 * The move destination screen for device storage (target 1) and the SD card (target 2).
 */
public class MoveToExternalFragment extends MoveToMyPdfFragment {
    public static final String TAG = "MoveToExternalFragment";

    public interface IOnMoveToExternal extends IOnMoveSuccess {
    }

    public static MoveToExternalFragment newInstance(IOnMoveToExternal listener, List<String> paths, int target) {
        return init(new MoveToExternalFragment(), listener, paths, target);
    }
}
