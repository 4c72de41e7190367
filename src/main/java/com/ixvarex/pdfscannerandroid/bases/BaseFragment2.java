/*
 * Base for fragments that share a progress dialog, colored snackbars and the write-storage
 * permission check. mContainerView is set in onCreateView and anchors every snackbar, so the
 * snackbar methods may only run once the view is inflated. Subclasses supply the layout and
 * setup(), and may override retrieveData().
 */
package com.ixvarex.pdfscannerandroid.bases;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.ixvarex.pdfscannerandroid.R;

import butterknife.ButterKnife;

/**
 * Inflates getViewResource() and binds it with ButterKnife; once the view exists, setup() runs,
 * then retrieveData().
 */
public abstract class BaseFragment2 extends Fragment {
    /**
     * The code under which requestPermissions reports back to this fragment's
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_PERMISSION = 0x2b;

    private View mContainerView;
    private ProgressDialog mProgressDialog;

    public abstract int getViewResource();

    protected abstract void setup();

    public void retrieveData() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainerView = inflater.inflate(getViewResource(), container, false);
        // Binding before returning the view means the bound fields are set by the time
        // onViewCreated calls setup().
        ButterKnife.bind(this, mContainerView);
        return mContainerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setup();
        retrieveData();
    }

    public View getContainerView() {
        return mContainerView;
    }

    /**
     * One dialog serves every caller: asking again while it shows changes nothing.
     */
    public void showProgressDialog(boolean cancelable, boolean canceledOnTouchOutside) {
        if (mProgressDialog == null) {
            // Created on first use with the hosting activity, then kept: hideProgressDialog
            // dismisses it without dropping it, so later calls reuse the same dialog.
            mProgressDialog = new ProgressDialog(getActivity());
        }
        // Both cancel flags are applied on every call, even when the dialog is already showing.
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void showSnackBarSuccess(String message, int duration) {
        showSnackBar(message, duration, R.color.colorSuccess);
    }

    public void showSnackBarError(String message, int duration) {
        showSnackBar(message, duration, R.color.colorError);
    }

    private void showSnackBar(String message, int duration, int color) {
        Snackbar snackbar = Snackbar.make(mContainerView, message, duration);
        // The color resource id is resolved through the container's context before it paints the
        // snackbar's own view.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(mContainerView.getContext(), color));
        snackbar.show();
    }

    public boolean checkWritePermission() {
        // requireContext throws IllegalStateException when the fragment is not attached.
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestWritePermission() {
        // Uses the fragment's own requestPermissions, so the answer comes back to this fragment.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_PERMISSION);
    }
}
