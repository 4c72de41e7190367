/*
 * Renders every page of a local PDF into the layout when the view is set up and reports the user's
 * actions to the screen that opened it. Back, from the key or the button, hands back the
 * encryption flag and password given at creation. Delete and rename act on the file here and then
 * tell the listener; a move goes through SelectFolderDialog and the move destination dialogs,
 * which report success back through a shared callback. The latest instance created is kept in a
 * static field for getInstance.
 */
package com.ixvarex.pdfscannerandroid.activities.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvarex.pdfscannerandroid.R;
import com.ixvarex.pdfscannerandroid.activities.dialog.NotifyDialog;
import com.ixvarex.pdfscannerandroid.activities.dialog.RenameDialog;
import com.ixvarex.pdfscannerandroid.activities.dialog.SelectFolderDialog;
import com.ixvarex.pdfscannerandroid.activities.manager.EventManager;
import com.ixvarex.pdfscannerandroid.activities.manager.FileUtils;
import com.ixvarex.pdfscannerandroid.bases.BaseFragment2;
import com.ixvarex.pdfscannerandroid.customizes.CustomTextviewFonts;
import com.ixvarex.pdfscannerandroid.model.Path;
import com.ixvarex.pdfscannerandroid.utilities.MethodUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import butterknife.BindView;

/**
 * Shows a PDF's pages, rendered by the platform's PdfRenderer, and reports Back, delete, rename
 * and move to the screen that opened it.
 */
public class PreviewPDFLocalFragment extends BaseFragment2 implements View.OnClickListener, View.OnKeyListener {

    public interface IOnBackStack {
        /**
         * Gets back the encryption flag and password this screen was created with.
         */
        void onBackFromPreview(boolean isOpenEncrypt, String password);

        void onBackDelete();

        void moveFileSuccess(String typeSuccess);

        void onBackRename(String pathName);
    }

    /**
     * Points at the fragment most recently built by newInstance.
     */
    private static PreviewPDFLocalFragment sInstance;

    @BindView(R.id.btnBackPreview)
    ImageView btnBackPreview;
    @BindView(R.id.tvTitlePreview)
    CustomTextviewFonts tvTitlePreview;
    @BindView(R.id.btnRenamePreview)
    ImageView btnRenamePreview;
    @BindView(R.id.btnDeletePreview)
    ImageView btnDeletePreview;
    @BindView(R.id.btnMovePreview)
    ImageView btnMovePreview;
    @BindView(R.id.tvErrorPreview)
    CustomTextviewFonts tvErrorPreview;
    @BindView(R.id.llPages)
    LinearLayout llPages;

    private IOnBackStack mListener;
    private File mFile;
    private boolean mIsOpenEncrypt;
    private String mPassword;

    /**
     * The type and item parameters are not stored; only the listener, the file, the encryption
     * flag and the password are kept in fields.
     */
    public static PreviewPDFLocalFragment newInstance(IOnBackStack listener, String path, int type, Path item,
                                                      boolean isOpenEncrypt, String password) {
        PreviewPDFLocalFragment fragment = new PreviewPDFLocalFragment();
        fragment.mListener = listener;
        fragment.mFile = new File(path);
        fragment.mIsOpenEncrypt = isOpenEncrypt;
        fragment.mPassword = password;
        sInstance = fragment;
        return fragment;
    }

    public static PreviewPDFLocalFragment getInstance() {
        return sInstance;
    }

    @Override
    public int getViewResource() {
        return R.layout.fragment_preview_pdf;
    }

    @Override
    protected void setup() {
        tvTitlePreview.setText(mFile.getName());
        btnBackPreview.setOnClickListener(this);
        btnRenamePreview.setOnClickListener(this);
        btnDeletePreview.setOnClickListener(this);
        btnMovePreview.setOnClickListener(this);
        // The container takes focus so that its key listener receives Back.
        getContainerView().requestFocus();
        getContainerView().setOnKeyListener(this);
        showPages();
    }

    private void showPages() {
        // try-with-resources closes the renderer, and with it the file descriptor, even when a
        // page fails.
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // Each page is closed before the next is opened, because PdfRenderer allows only
                // one open page at a time.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The bitmap takes the page's size from PdfRenderer, one pixel per point, so
                    // an A4 page at 595 by 842 points gives a 595 by 842 bitmap.
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    // Rendering keeps transparent areas transparent, so the bitmap is filled with
                    // white first to show a paper background.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView imageView = new ImageView(getContext());
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(bitmap);
                    // Full width with a height taken from the image, which adjustViewBounds keeps
                    // in proportion.
                    llPages.addView(imageView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
            }
        } catch (IOException e) {
            // Pages rendered before the error stay on screen above the error text.
            tvErrorPreview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down is handled, so one press fires once; returning true stops Back from
        // reaching anything else.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            mListener.onBackFromPreview(mIsOpenEncrypt, mPassword);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBackPreview:
                mListener.onBackFromPreview(mIsOpenEncrypt, mPassword);
                break;
            case R.id.btnDeletePreview:
                showDeleteDialog();
                break;
            case R.id.btnRenamePreview:
                showRenameDialog();
                break;
            case R.id.btnMovePreview:
                showMoveDialog();
                break;
        }
    }

    private void showDeleteDialog() {
        NotifyDialog.newInstance(getActivity(), NotifyDialog.Type.DELETE_NOTIFY, new NotifyDialog.OnClickListener() {
            @Override
            public void onClickAccept() {
                // The file is deleted first, then the listener is told, so it can leave this
                // screen.
                EventManager.deleteFile(mFile);
                mListener.onBackDelete();
            }

            @Override
            public void onClickCancel() {
            }

            @Override
            public void onDismissDialog() {
            }
        }).show();
    }

    private void showRenameDialog() {
        // The edit field gets the name without its extension: "scan.pdf" is shown as "scan".
        String name = mFile.getName().substring(0, mFile.getName().lastIndexOf("."));
        RenameDialog dialog = RenameDialog.newInstance(name, false);
        dialog.setOnClickRename(new RenameDialog.IOnClickRename() {
            @Override
            public void clickCancel() {
            }

            @Override
            public void clickAcceptRename(String rename) {
                // An unchanged name does nothing and leaves the file as it is.
                if (rename.equals(name)) {
                    return;
                }
                List<Path> paths = MethodUtils.loadDirectoryFiles(mFile.getParentFile()).getChildren();
                // The new file's name comes from FileUtils.getDuplicateNameInSDCard, given the
                // file, the parent folder's items and the name entered.
                File renamed = new File(mFile.getParent(), FileUtils.getDuplicateNameInSDCard(mFile, paths, rename));
                if (EventManager.renameInSDCard(mFile, renamed)) {
                    // mFile takes the new path, so later delete, rename or move use the renamed
                    // file; if the rename fails, nothing changes and the listener is not called.
                    mFile = renamed;
                    tvTitlePreview.setText(renamed.getName());
                    mListener.onBackRename(renamed.getPath());
                }
            }
        });
        dialog.show(getChildFragmentManager(), "rename");
    }

    /**
     * The same destinations as the list's move: My PDF (target 0), SD card (2) or Device (1).
     */
    private void showMoveDialog() {
        // The move works on a list of paths, so the single file is wrapped in a list of one.
        List<String> paths = Collections.singletonList(mFile.getPath());
        MoveToExternalFragment.IOnMoveToExternal onMove = new MoveToExternalFragment.IOnMoveToExternal() {
            @Override
            public void onMoveSuccess(List<String> pathList, String message) {
                mListener.moveFileSuccess(message);
                // After a successful move the selection dialog is closed as well, through the same
                // path as a cancel.
                onCancelMove();
            }

            @Override
            public void onCancelMove() {
                // The destination dialogs close themselves on a choice, but the selection dialog
                // stays open under them, so it is found through its static reference and
                // dismissed.
                SelectFolderDialog selectFolderDialog = SelectFolderDialog.getInstance();
                if (selectFolderDialog != null) {
                    selectFolderDialog.dismiss();
                }
            }
        };
        SelectFolderDialog.newInstance(new SelectFolderDialog.IOnClickFolderMove() {
            @Override
            public void onClickMyPDF() {
                // The destination dialogs are shown in the fragment manager this fragment lives
                // in, not its child manager, while the selection dialog is a child of this
                // fragment.
                MoveToMyPdfFragment.newInstance(onMove, paths, 0).show(getFragmentManager(), MoveToMyPdfFragment.TAG);
            }

            @Override
            public void onClickSDCard() {
                MoveToExternalFragment.newInstance(onMove, paths, 2).show(getFragmentManager(), MoveToExternalFragment.TAG);
            }

            @Override
            public void onClickDevice() {
                MoveToExternalFragment.newInstance(onMove, paths, 1).show(getFragmentManager(), MoveToExternalFragment.TAG);
            }

            @Override
            public void onClickCancel() {
            }
        }).show(getChildFragmentManager(), SelectFolderDialog.TAG);
    }
}
