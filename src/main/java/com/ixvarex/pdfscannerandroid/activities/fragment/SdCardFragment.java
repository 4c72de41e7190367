/*
 * Browses the folders of a removable storage card and lets the user search the current folder,
 * select items, and move, share, delete or rename files and folders, including moving an item by
 * dragging it onto a folder. Screen mode lives in mCurrentState, and mPreviousState keeps a stack
 * of modes to return to. mStackFolderPath keeps the open folders in step with it, and mTextSearch
 * keeps search text to restore when going back. The root listing loads on an AsyncTask, subfolders
 * load on the calling thread, and delete and rename run on worker threads that post results back
 * to the main looper. Write access to the card comes from a document tree URI that the user picks;
 * onActivityResult stores it in shared preferences, and later actions check that stored outcome.
 */
package com.ixvarex.pdfscannerandroid.activities.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.ixvarex.pdfscannerandroid.MyApplication;
import com.ixvarex.pdfscannerandroid.R;
import com.ixvarex.pdfscannerandroid.activities.adapter.FileFolderAdapter;
import com.ixvarex.pdfscannerandroid.activities.callback.IOnBackPressed;
import com.ixvarex.pdfscannerandroid.activities.dialog.DialogFragmentShowOption;
import com.ixvarex.pdfscannerandroid.activities.dialog.NotifyDialog;
import com.ixvarex.pdfscannerandroid.activities.dialog.RenameDialog;
import com.ixvarex.pdfscannerandroid.activities.dialog.SelectFolderDialog;
import com.ixvarex.pdfscannerandroid.activities.manager.EventManager;
import com.ixvarex.pdfscannerandroid.activities.manager.FileUtils;
import com.ixvarex.pdfscannerandroid.bases.BaseFragment2;
import com.ixvarex.pdfscannerandroid.customizes.CustomEditTextFonts;
import com.ixvarex.pdfscannerandroid.customizes.CustomTextviewFonts;
import com.ixvarex.pdfscannerandroid.model.FolderPath;
import com.ixvarex.pdfscannerandroid.model.Path;
import com.ixvarex.pdfscannerandroid.model.PdfFile;
import com.ixvarex.pdfscannerandroid.model.ScreenState;
import com.ixvarex.pdfscannerandroid.utilities.MethodUtils;
import com.ixvarex.pdfscannerandroid.utilities.StorageUtil;
import com.ixvarex.pdfscannerandroid.utilities.Utils;
import com.ixvarex.pdfscannerandroid.utilities.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Acts as its own listener for view clicks, the back key, adapter item callbacks and drag
 * callbacks, so every user action reaches one of the methods below and is routed by mCurrentState.
 */
public class SdCardFragment extends BaseFragment2 implements View.OnClickListener,
        IOnBackPressed, FileFolderAdapter.OnClickFileFolderListener, View.OnKeyListener, DragController.OnListener {
    public static String TAG = "SdCardFragment";

    /**
     * Set true for two seconds after the first back press at the top level; a second press inside
     * that window finishes the activity.
     */
    private boolean doubleBackToExitPressedOnce;
    @BindView(R.id.btnAcceptMove)
    RelativeLayout btnAcceptMove;
    @BindView(R.id.btnBack)
    ImageView btnBack;
    @BindView(R.id.btnCancelMove)
    RelativeLayout btnCancelMove;
    @BindView(R.id.btnDelete)
    ImageView btnDelete;
    @BindView(R.id.btnMenu)
    ImageView btnMenu;
    @BindView(R.id.btnMove)
    ImageView btnMove;
    @BindView(R.id.btnSearch)
    ImageView btnSearch;
    @BindView(R.id.btnShare)
    ImageView btnShare;
    @BindView(R.id.btnSwitchLayout)
    ImageView btnSwitchLayout;
    @BindView(R.id.cbAll)
    ImageView cbAll;
    @BindView(R.id.consMid)
    ConstraintLayout consMid;
    @BindView(R.id.edtSearch)
    CustomEditTextFonts edtSearch;
    @BindView(R.id.iclControlMove)
    LinearLayout iclControlMove;
    @BindView(R.id.iclControlSelected)
    LinearLayout iclControlSelected;
    @BindView(R.id.iclEmpty)
    ConstraintLayout iclEmpty;
    @BindView(R.id.overlay)
    ImageView mOverlay;

    @BindView(R.id.rcListItem)
    RecyclerView rcListItem;
    @BindView(R.id.toolbarNone)
    ConstraintLayout toolbarNone;
    @BindView(R.id.toolbarSearch)
    ConstraintLayout toolbarSearch;
    @BindView(R.id.toolbarSelected)
    ConstraintLayout toolbarSelected;
    @BindView(R.id.tvCancelSearch)
    CustomTextviewFonts tvCancelSearch;
    @BindView(R.id.tvCancelSelect)
    CustomTextviewFonts tvCancelSelect;
    @BindView(R.id.tvClearSearch)
    TextView tvClearSearch;
    @BindView(R.id.tvCountItem)
    CustomTextviewFonts tvCountItem;
    @BindView(R.id.tvEmpty)
    CustomTextviewFonts tvEmpty;
    @BindView(R.id.tvNoResultFound)
    CustomTextviewFonts tvNoResultFound;
    @BindView(R.id.tvPath)
    CustomTextviewFonts tvPath;

    @BindView(R.id.tvTitle)
    CustomTextviewFonts tvTitle;

    /**
     * The top entry is the folder on screen. reloadDataInRootFolder resets the stack to hold just
     * the card root, openFolder pushes, and backToPreviousSate pops one entry together with one
     * entry of mPreviousState.
     */
    private Stack<String> mStackFolderPath;

    /**
     * Full, unfiltered children of the shown folder. Drag positions index into this list, so
     * dragging is only enabled while it is the adapter's data.
     */
    private List<Path> mChildList;
    /**
     * Subset of mChildList whose names match the search text; it becomes the adapter data while
     * searching.
     */
    private List<Path> mFilterList;
    private FileFolderAdapter mAdapter;
    /**
     * 1 means a single-column list and 3 means a three-column grid; changeLayoutManager(int)
     * treats any value other than 1 as the grid.
     */
    private int mSwitchLayout = 0;

    /**
     * True when the selected count equals the adapter's item count; it decides whether tapping
     * cbAll selects everything or cancels selection.
     */
    private boolean mIsSelectAll;

    /**
     * Modes to return to. Entries are pushed on opening a folder, starting a search or starting a
     * selection, and popped by back, cancelSearch and cancelSelected.
     */
    private Stack<ScreenState> mPreviousState;
    /**
     * Search text saved when a search screen is left to open an item or start selecting;
     * backToPreviousState pops it to refill the search box and refilter.
     */
    private Stack<String> mTextSearch;
    private ScreenState mCurrentState;

    /**
     * Reused by addFragmentWithAnimation, which assigns both fields on every call; moveFileFolder
     * also assigns fm.
     */
    private FragmentManager fm;
    private FragmentTransaction ft;


    public static SdCardFragment newInstance() {
        return new SdCardFragment();
    }


    /**
     * Order matters: the lists and stacks must exist before initView, because initView ends in
     * showStateNone, which reads mChildList, mFilterList, mAdapter and the drag controller. The
     * permission request comes first so the card picker can appear while the screen builds.
     */
    @Override
    protected void setup() {
        requestWriteSdCardPermission();
        mChildList = new ArrayList<>();
        mFilterList = new ArrayList<>();
        mTextSearch = new Stack<>();
        initFlag();
        initView();
        initListener();
    }


    /**
     * Clears the folder stack before the root reload, which pushes the card root as the only
     * entry. The container view then takes focus and the key listener, so the hardware back key
     * reaches onKey.
     */
    @Override
    public void retrieveData() {
        super.retrieveData();
        mStackFolderPath.clear();
        reloadDataInRootFolder();
        getContainerView().requestFocus();
        getContainerView().setOnKeyListener(this);
    }

    /**
     * The status bar is applied again and the runtime write permission is checked again on every
     * resume, since either may change while the fragment is in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (null != getActivity()) {
            Utils.setStatusBar(getActivity());
        }

        if (!checkWritePermission()) {
            requestWritePermission();
        }
    }


    /**
     * Drops the adapter's selection so checked flags on Path items do not outlive this screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter.unSelectedAll();
    }

    /**
     * Single dispatcher for every registered view. Delete, move and share first check the stored
     * card permission and ask again when the user refused it. Share opens a progress dialog that
     * closeShare later hides.
     */
    @Override
    public void onClick(View v) {

        // While an item is dragged, taps are ignored so a click cannot change state in the middle
        // of a drop.
        if (mIsDragging) {
            return;
        }

        // Any click is dropped when Utils.onClickSafe() reports false.
        if (!Utils.onClickSafe()) {
            return;
        }

        switch (v.getId()) {
            case R.id.btnBack:
                backToPreviousSate(true);
                break;
            case R.id.btnDelete:
                if (!hasWriteSdcardPermission()) {
                    requestWriteSdCardPermission();
                } else {
                    showDeleteDialog(mAdapter.getSelectedList());
                }
                break;
            case R.id.btnMove:
                if (!hasWriteSdcardPermission()) {
                    requestWriteSdCardPermission();
                } else {
                    moveFileFolder(mAdapter.getSelectedList());
                }
                break;
            case R.id.btnSearch:
                // The current mode is saved so that cancelSearch can pop it later.
                mPreviousState.push(mCurrentState);
                showStateSearch(false, "");
                break;
            case R.id.btnShare:
                if (!hasWriteSdcardPermission()) {
                    requestWriteSdCardPermission();
                } else {
                    if (!mAdapter.getSelectedList().isEmpty()) {
                        showProgressDialog(false, true);
                        shareFileFolder(mAdapter.getSelectedList());
                    }
                }
                break;
            case R.id.btnSwitchLayout:
                changeLayoutManager();
                break;
            case R.id.cbAll:
                onClickChooseAllFile();
                break;
            case R.id.tvCancelSearch:
                cancelSearch();
                break;
            case R.id.tvCancelSelect:
                cancelSelected(false);
                break;
            case R.id.tvClearSearch:
                // Clearing the text also fires afterTextChanged, which hides the clear button; the
                // list and the no-result label are hidden here as well.
                edtSearch.setText("");
                rcListItem.setVisibility(View.GONE);
                tvNoResultFound.setVisibility(View.GONE);
                break;
        }
    }

    private void initFlag() {
        mPreviousState = new Stack<>();
        mStackFolderPath = new Stack<>();
        clearPreviousState();
        mCurrentState = ScreenState.NONE;
    }

    /**
     * The adapter must exist before changeLayoutManager, which calls mAdapter.setType. The drag
     * controller must exist before showStateNone, which enables dragging.
     */
    private void initView() {
        tvEmpty.setText(R.string.text_empty_drive);
        mAdapter = new FileFolderAdapter(getContext(), this);
        rcListItem.setAdapter(mAdapter);
        // Restores the layout the user chose last, as saved by changeLayoutManager(int).
        mSwitchLayout = Utils.getSwitchLayout();
        showStatusBar();
        changeLayoutManager(mSwitchLayout);
        mDragController = new DragController(getContext(), rcListItem, mOverlay);
        mDragController.setListener(this);
        mDragController.setEnableDrag(true);
        rcListItem.addOnItemTouchListener(mDragController);
        showStateNone(false);
    }

    /**
     * Every listed view reports to onClick. The two touch listeners below hide the soft keyboard
     * when a touch lands on the content.
     */
    private void initListener() {
        btnMenu.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnSwitchLayout.setOnClickListener(this);
        tvClearSearch.setOnClickListener(this);
        tvCancelSearch.setOnClickListener(this);
        cbAll.setOnClickListener(this);
        tvCancelSelect.setOnClickListener(this);
        consMid.setOnClickListener(this);
        btnMove.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnDelete.setOnClickListener(this);


        // Returns false so the touch is not consumed and still reaches normal click and scroll
        // handling after the keyboard is hidden.
        consMid.setOnTouchListener((v, event) -> {
            if (Utils.shared().checkKeyboardVisible()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return false;
        });

        rcListItem.setOnTouchListener((v, event) -> {
            if (Utils.shared().checkKeyboardVisible()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return false;
        });
    }

    /**
     * Removing before adding keeps the watcher registered once, because showStateSearch calls this
     * every time it runs.
     */
    private void setOnTextSearchListener(final TextWatcher textWatcher) {
        edtSearch.removeTextChangedListener(textWatcher);
        edtSearch.addTextChangedListener(textWatcher);
    }

    /**
     * Toggles the layout type: 1 becomes 3 and any other value becomes 1, so a stored 0 becomes 1.
     */
    private void changeLayoutManager() {
        if (mSwitchLayout == 1) {
            mSwitchLayout = 3;
        } else {
            mSwitchLayout = 1;
        }
        changeLayoutManager(mSwitchLayout);
    }

    /**
     * Persists the choice and tells the adapter which item layout to use. The button icon shows
     * the other layout, the one a tap would switch to.
     */
    private void changeLayoutManager(int typeLayoutManager) {
        if (typeLayoutManager == 1) {
            mAdapter.setType(1);
            Utils.setSwitchLayout(1);
            btnSwitchLayout.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_grid));
            rcListItem.setLayoutManager(new LinearLayoutManager(getContext()));

        } else {
            mAdapter.setType(3);
            Utils.setSwitchLayout(3);
            btnSwitchLayout.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_list));
            rcListItem.setLayoutManager(new GridLayoutManager(getContext(), 3));
        }

        // A full refresh is needed because each item has to rebind with the new item layout.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * At the card root the title is centred and the menu button replaces the back button;
     * showChildView does the reverse for subfolders.
     */
    private void showRootView() {
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setText(getString(R.string.sd_card));

        btnMenu.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.GONE);
    }

    private void showChildView(String title) {
        tvTitle.setGravity(Gravity.START);
        tvTitle.setText(title);

        btnMenu.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);
    }

    private void showStatusBar() {
        if (null != getActivity()) {
            Utils.setStatusBar(getActivity());
        }
    }

    /**
     * Puts the fragment over the activity's content view and adds it to the back stack, or only
     * shows it when it is already added.
     */
    private void addFragmentWithAnimation(Fragment fragment) {
        fm = getActivity().getSupportFragmentManager();
        ft = fm.beginTransaction();
        if (!fragment.isAdded()) {
            ft.add(android.R.id.content, fragment).addToBackStack(null);
        } else {
            ft.show(fragment);
        }
        ft.commit();
    }

    /**
     * Only back-key ACTION_DOWN events are handled. The matching up event and all other keys
     * return false, so the view system handles them as usual.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back is swallowed during a drag so the drop target and the stacks stay unchanged.
            if (mIsDragging) {
                return true;
            }
            if (mCurrentState == ScreenState.NONE) {
                backToPreviousSate(true);
            } else if (mCurrentState == ScreenState.SEARCHING) {
                cancelSearch();
            } else if (mCurrentState == ScreenState.SELECT) {
                cancelSelected(false);
            }
            // Returning true stops the activity from handling back itself; each mode unwinds one
            // step instead.
            return true;
        }
        return false;
    }

    /**
     * Builds the dialog's starting text from the path. For example, /card/docs/report.pdf gives
     * report, while a folder name is shown whole.
     */
    private void showRenameDialog(final Path path) {
        String name = path.getPath().substring(path.getPath().lastIndexOf("/") + 1);

        // The second argument is true when the item is not a PdfFile, so the dialog is told it is
        // renaming a folder.
        RenameDialog dialog = RenameDialog.newInstance(
                name.endsWith(".pdf") ? name.substring(0, name.lastIndexOf(".")) : name,
                !(path instanceof PdfFile));

        dialog.setOnClickRename(new RenameDialog.IOnClickRename() {

            @Override
            public void clickCancel() {

            }

            @Override
            public void clickAcceptRename(String rename) {
                rename(path, rename);
            }
        });

        dialog.show(getFragmentManager(), "rename");
    }

    /**
     * Deletes only when the user accepts; cancel and dismiss do nothing.
     */
    private void showDeleteDialog(final Path path) {
        NotifyDialog notifyDialog = NotifyDialog.newInstance(getActivity(), NotifyDialog.Type.DELETE_NOTIFY, new NotifyDialog.OnClickListener() {
            @Override
            public void onClickAccept() {
                delete(path);
            }

            @Override
            public void onClickCancel() {

            }

            @Override
            public void onDismissDialog() {

            }
        });
        notifyDialog.show();
    }

    /**
     * Same confirmation as the single-item version, but deletes the whole selection on accept.
     */
    private void showDeleteDialog(final List<Path> paths) {
        NotifyDialog notifyDialog = NotifyDialog.newInstance(getActivity(), NotifyDialog.Type.DELETE_NOTIFY, new NotifyDialog.OnClickListener() {
            @Override
            public void onClickAccept() {
                delete(paths);
            }

            @Override
            public void onClickCancel() {

            }

            @Override
            public void onDismissDialog() {

            }
        });

        notifyDialog.show();
    }


    /**
     * Only a stored DENIED blocks an action. ACCEPT, and a preference that has never been written,
     * both count as allowed.
     */
    private boolean hasWriteSdcardPermission() {
        String permission = Utils.shared().getSharedPreference(
                "PERMISSION_SDCARD", "");
        if (permission.equals("DENIED")) {
            return false;
        } else {
            return true;
        }
    }

    private void clearPreviousState() {
        if (!mPreviousState.empty()) {
            mPreviousState.clear();
        }
    }

    /**
     * With no saved mode, the user is at the top level and back triggers the press-twice-to-exit
     * check. Otherwise the current folder and its mode are popped together, which keeps both
     * stacks the same depth.
     */
    private void backToPreviousSate(boolean updateData) {
        if (mPreviousState.isEmpty()) {
            checkBackFragment();
            return;
        }
        // Pop current folder
        mStackFolderPath.pop();

        ScreenState state = mPreviousState.pop();
        backToPreviousState(state, updateData);
    }

    /**
     * The first press shows a toast and arms the flag. A Handler posts the reset after 2000 ms, so
     * only a second press inside that window finishes the activity.
     */
    private boolean checkBackFragment() {
        if (doubleBackToExitPressedOnce) {
            getActivity().finish();
            return false;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(getActivity(), R.string.back_to_outApp, Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        return true;
    }

    /**
     * After the pop, an empty mPreviousState means the root is on screen again, so the root is
     * reloaded; otherwise the folder now on top of mStackFolderPath is reloaded. Only NONE and
     * SEARCHING restore a screen here.
     */
    private void backToPreviousState(ScreenState state, boolean reloadData) {
        if (reloadData) {
            if (mPreviousState.isEmpty()) {
                reloadDataInRootFolder();
            } else {
                reloadDataInFolder(mStackFolderPath.peek());
            }
        }

        if (state == ScreenState.NONE) {
            showStateNone(true);
        } else if (state == ScreenState.SEARCHING) {
            // Takes back the text saved when the search screen was left and filters mChildList
            // with it before the search toolbar is shown again.
            String keySearch = mTextSearch.pop();
            filter(keySearch);
            showStateSearch(true, keySearch);
        }
    }

    /**
     * Starts the asynchronous card listing, then resets both stacks so the first card directory is
     * the only folder entry. When no card directory is found, the stacks and path label are left
     * unchanged.
     */
    private void reloadDataInRootFolder() {
        String[] strings = StorageUtil.getStorageDirectoriesSdCard(getContext());
        reloadDataInSdCard();
        showRootView();
        if (strings.length > 0) {
            mPreviousState.clear();
            mStackFolderPath.clear();
            mStackFolderPath.push(strings[0]);
            tvPath.setText(strings[0]);
        }
    }

    /**
     * Uses THREAD_POOL_EXECUTOR so this listing does not wait behind other AsyncTasks on the
     * default serial executor. onPreExecute and onPostExecute run on the main thread, so the list
     * and the progress dialog are only touched there.
     */
    private void reloadDataInSdCard() {

        new AsyncTask<Void, Void, List<FolderPath>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog(false, true);
            }

            @Override
            protected List<FolderPath> doInBackground(Void... voids) {
                return MethodUtils.getFolderPathListOfDeviceSD(getContext());
            }

            @Override
            protected void onPostExecute(List<FolderPath> folderPathList) {
                super.onPostExecute(folderPathList);
                mChildList.clear();

                // Only the first returned FolderPath is used, and its children become the root
                // listing. A null or empty result leaves mChildList empty, so checkNullFolder
                // shows the empty view.
                if (folderPathList != null && !folderPathList.isEmpty()) {
                    mChildList.addAll(folderPathList.get(0).getChildren());
                    mAdapter.setDataList(mChildList);
                }

                checkNullFolder(mChildList);
                hideProgressDialog();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lists the folder on the calling thread. A stack deeper than one entry means a subfolder,
     * which gets a back button and the folder name as title; a single entry means the root.
     * Selection and both lists are cleared before loading.
     */
    private void reloadDataInFolder(String path) {
        File file = new File(path);
        if (mStackFolderPath.size() > 1) {
            showChildView(file.getName());
        } else if (mStackFolderPath.size() == 1) {
            showRootView();
        }

        tvPath.setText(path);
        mAdapter.unSelectedAll();
        mAdapter.clearList();
        mChildList.clear();
        File fileItem = new File(path);

        // Three outcomes follow: a listing is shown and the live search text is applied again; no
        // listing for an existing folder redraws the current mode; a folder that no longer exists
        // sends the user back one level.
        FolderPath folderPath = MethodUtils.loadDirectoryFiles(fileItem);

        if (folderPath != null) {
            mChildList.addAll(folderPath.getChildren());
            mAdapter.setDataList(mChildList);
            checkNullFolder(mChildList);
            if (mCurrentState == ScreenState.SEARCHING) {
                String text = edtSearch.getText().toString().trim();
                filter(text);
                showStateSearch(true, text);
            }
        } else if (fileItem.exists()) {
            if (mCurrentState == ScreenState.NONE) {
                showStateNone(false);
            } else if (mCurrentState == ScreenState.SEARCHING) {
                // Needs a saved search text on mTextSearch, because peek on an empty stack throws.
                showStateSearch(false, mTextSearch.peek());
            }
        } else {
            // backToPreviousSate reloads the new top folder, so this same check runs again there
            // and the user lands on the nearest level that can be shown.
            backToPreviousSate(true);
        }
    }

    /**
     * Toggles between the empty placeholder and the list. The path label is shown in both cases.
     */
    private void checkNullFolder(List<Path> paths) {
        if (paths.isEmpty()) {
            iclEmpty.setVisibility(View.VISIBLE);
            rcListItem.setVisibility(View.GONE);
            tvNoResultFound.setVisibility(View.GONE);
        } else {
            iclEmpty.setVisibility(View.GONE);
            rcListItem.setVisibility(View.VISIBLE);
        }
        tvPath.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the items into path strings and opens a destination chooser. Each destination opens a
     * move dialog on the activity's fragment manager with the same paths and a different code (0,
     * 2 or 1). Success and cancel both close the chooser through its static instance.
     */
    private void moveFileFolder(final List<Path> list) {
        final List<String> listPath = new ArrayList<>();
        fm = getActivity().getSupportFragmentManager();

        for (Path path : list) {
            listPath.add(path.getPath());
        }
        final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The chooser is shown from this fragment's child fragment manager, while the move dialogs
        // it opens use the activity's manager.
        final SelectFolderDialog dialog = SelectFolderDialog.newInstance(new SelectFolderDialog.IOnClickFolderMove() {
            @Override
            public void onClickMyPDF() {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                MoveToMyPdfFragment moveToMyPdfFragment = MoveToMyPdfFragment.newInstance(new MoveToMyPdfFragment.IOnMoveSuccess() {
                    @Override
                    public void onMoveSuccess(List<String> pathArrayList, String fragment) {
                        moveSuccess(fragment);
                    }

                    @Override
                    public void onCancelMove() {
                        cancelMove();
                    }
                }, listPath, 0);
                if (getFragmentManager() != null) {
                    moveToMyPdfFragment.show(fragmentTransaction, MoveToMyPdfFragment.TAG);
                }
            }

            @Override
            public void onClickSDCard() {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                MoveToExternalFragment moveToExternalFragment = MoveToExternalFragment.newInstance(new MoveToExternalFragment.IOnMoveToExternal() {
                    @Override
                    public void onMoveSuccess(List<String> pathArrayList, String fragment) {
                        moveSuccess(fragment);
                    }

                    @Override
                    public void onCancelMove() {
                        cancelMove();
                    }
                }, listPath, 2);
                if (getFragmentManager() != null) {
                    moveToExternalFragment.show(fragmentTransaction, MoveToExternalFragment.TAG);
                }
            }

            // After a move, selection mode is left with a reload through cancelSelected(true). In
            // any other mode the current folder is reloaded so moved items disappear from it.
            private void moveSuccess(String message) {
                showSnackBarSuccess(message, 5000);
                if (mCurrentState == ScreenState.SELECT) {
                    cancelSelected(true);
                } else {
                    reloadDataInFolder(mStackFolderPath.peek());
                }
                SelectFolderDialog selectFolderDialog = SelectFolderDialog.getInstance();
                if (selectFolderDialog != null) {
                    selectFolderDialog.dismiss();
                }
            }

            private void cancelMove() {
                SelectFolderDialog selectFolderDialog = SelectFolderDialog.getInstance();
                if (selectFolderDialog != null) {
                    selectFolderDialog.dismiss();
                }
            }

            @Override
            public void onClickDevice() {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                MoveToExternalFragment moveToExternalFragment = MoveToExternalFragment.newInstance(new MoveToExternalFragment.IOnMoveToExternal() {
                    @Override
                    public void onMoveSuccess(List<String> pathArrayList, String fragment) {
                        moveSuccess(fragment);
                    }

                    @Override
                    public void onCancelMove() {
                        cancelMove();
                    }

                }, listPath, 1);
                if (getFragmentManager() != null) {
                    moveToExternalFragment.show(fragmentTransaction, MoveToExternalFragment.TAG);
                }
            }

            @Override
            public void onClickCancel() {
            }
        });
        dialog.show(ft, SelectFolderDialog.TAG);
    }


    /**
     * Case-insensitive substring match on each item's file name only, over the current folder's
     * children rather than the whole card. For example, the text Scan matches
     * /card/Docs/myscan.pdf because myscan.pdf contains scan.
     */
    private void filter(String text) {
        mFilterList.clear();
        String lowerCaseSearch = text.toLowerCase();

        for (Path path : mChildList) {
            String currentName = new File(path.getPath()).getName().toLowerCase();
            if (currentName.contains(lowerCaseSearch)) {
                mFilterList.add(path);
            }
        }
        mAdapter.setDataList(mFilterList);

        // When nothing matches, only the no-result label changes and the list's visibility is left
        // as it was.
        if (mFilterList.isEmpty()) {
            tvNoResultFound.setVisibility(View.VISIBLE);
        } else {
            tvNoResultFound.setVisibility(View.GONE);
            rcListItem.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs after a share. The mode to restore is read with peek, which needs the entry pushed when
     * selection began; cancelSelected then pops that entry, and the lines after it set the fields
     * again for that mode. It also hides the progress dialog opened in onClick.
     */
    private void closeShare() {

        mAdapter.unSelectedAll();
        if (mPreviousState.peek() == ScreenState.NONE) {
            cancelSelected(false);
            mCurrentState = ScreenState.NONE;
            iclControlSelected.setVisibility(View.GONE);
            mIsSelectAll = false;
            mAdapter.setDataList(mChildList);
            mDragController.setEnableDrag(true);

        } else if (mPreviousState.peek() == ScreenState.SEARCHING) {
            cancelSelected(false);
            mCurrentState = ScreenState.SEARCHING;
            mIsSelectAll = false;
            mAdapter.setDataList(mFilterList);
            rcListItem.setVisibility(View.VISIBLE);
            mDragController.setEnableDrag(false);

        } else {
            mAdapter.notifyDataSetChanged();
        }

        iclControlSelected.setVisibility(View.GONE);

        hideProgressDialog();


    }

    /**
     * Returns true for an empty list, and false at the first path that is not a regular file, such
     * as a folder or a path that no longer exists.
     */
    private boolean itemsAreAllFiles(List<Path> paths) {
        for (Path path : paths) {
            if (!new File(path.getPath()).isFile()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Chooses a share method from the selection. One regular file is shared with the PDF MIME
     * type, and several regular files are shared together. If any item is a folder, all items are
     * zipped into a temporary PdfScanner<millis>.zip that is shared as a zip, and closeShare then
     * runs inside the zip callback.
     */
    private void shareFileFolder(List<Path> list) {
        List<String> pathList = new ArrayList<>();
        for (Path path : list) {
            pathList.add(path.getPath());
        }
        File file = new File(pathList.get(0));
        // pathList.get(0) needs at least one selected item; onClick only calls this when the
        // selection is not empty.
        if (pathList.size() == 1 && file.isFile()) {
            FileUtils.shareFile(file, "application/pdf", getActivity());
            closeShare();
        } else {
            if (itemsAreAllFiles(list)) {
                FileUtils.shareMultipleFiles(getActivity(), pathList);
                closeShare();
            } else {
                String path = Utils.getTempPath("", "PdfScanner" + System.currentTimeMillis() + ".zip");
                ZipUtils.zip(pathList, path, success -> {
                    if (success) {
                        FileUtils.shareFile(new File(path), "application/zip", getActivity());
                    } else {
                        showSnackBarError(getString(R.string.error_share_folder), 3000);
                    }
                    closeShare();
                });
            }
        }
    }


    /**
     * Positions are indexes into mChildList. -1, or the same start and end position, means nothing
     * moves. The target must be a directory, and the source item is then moved into it on the
     * card.
     */
    public boolean dragFileFolder(int fromPosition, int toPosition) {
        if (fromPosition == -1 || toPosition == -1 || fromPosition == toPosition) {
            return false;
        }

        File file = new File(mChildList.get(toPosition).getPath());
        if (!file.isDirectory()) {
            return false;
        }

        String path = mChildList.get(fromPosition).getPath();
        boolean isSuccess = EventManager.moveToSDCard(new File(path), file);

        if (!isSuccess) {
            showSnackBarError(getResources().getString(R.string.cant_move), 5000);
        } else {
            iclControlSelected.setVisibility(View.GONE);
            reloadDataInFolder(mStackFolderPath.peek());
        }
        // Runs whether or not the move succeeded, so the screen always leaves selection and shows
        // the folder's current contents after a drop.
        showStateNone(false);
        reloadDataInFolder(mStackFolderPath.peek());
        return isSuccess;
    }

    /**
     * Returns the children of the card's top folder, which FileUtils uses to pick a name that does
     * not collide. It also posts a permission check to the main thread, because rename may need
     * card access.
     */
    private List<Path> getPathArr() {
        List<Path> pathArr = new ArrayList<>();
        List<FolderPath> folderPathArray = new ArrayList<>();
        // Called on the rename worker thread; the picker must be started on the main thread.
        new Handler(Looper.getMainLooper()).post(this::requestWriteSdCardPermission);
        Context context = MyApplication.getContext();
        if (context != null) {
            folderPathArray.addAll(MethodUtils.getFolderPathListOfDeviceSD(context));
        }
        // Needs at least one FolderPath: if the context is null or the listing is empty, get(0)
        // throws on the worker thread.
        pathArr.addAll(folderPathArray.get(0).getChildren());
        return pathArr;
    }

    /**
     * The rename runs on a worker thread because getPathArr lists the card. PdfFile items are
     * renamed as files and all others as folders, and only the result is posted back to the main
     * looper. The progress dialog is hidden whether or not the rename succeeded.
     */
    private void rename(final Path path, String text) {
        showProgressDialog(false, true);
        new Thread(() -> {
            final boolean isSuccess;
            if (path instanceof PdfFile) {
                isSuccess = renameFile(path, text);

            } else {
                isSuccess = renameFolder(path, text);
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                if (isSuccess) {
                    reloadDataInFolder(mStackFolderPath.peek());
                }
                hideProgressDialog();
            });
        }).start();
    }

    /**
     * Deletes on a worker thread, then on the main looper reloads the folder and filters again
     * with the text still in the search box when searching.
     */
    private void delete(final Path path) {
        showProgressDialog(false, true);
        new Thread(() -> {
            File file = new File(path.getPath());
            EventManager.deleteFile(file);

            new Handler(Looper.getMainLooper()).post(() -> {
                reloadDataInFolder(mStackFolderPath.peek());
                if (mCurrentState == ScreenState.SEARCHING) {
                    String text = edtSearch.getText().toString();
                    filter(text);
                }
                hideProgressDialog();
            });
        }).start();
    }

    /**
     * For each item, removes the stored value keyed by its path and then deletes the file or
     * folder on a worker thread. The UI reset is posted to the fragment's view, and
     * cancelSelected(true) pops the selection mode and reloads.
     */
    private void delete(final List<Path> deletedPath) {
        new Thread(() -> {
            for (Path item : deletedPath) {
                Utils.shared().removeKey(item.getPath());
                EventManager.deleteFile(new File(item.getPath()));
            }
            getView().post(() -> {
                mAdapter.unSelectedAll();
                tvCountItem.setText("");
                iclControlSelected.setVisibility(View.GONE);
                showStatusBar();
                reloadDataInFolder(mStackFolderPath.peek());
                cancelSelected(true);
                hideProgressDialog();
            });
        }).start();
    }

    /**
     * Returns false without renaming when the new name equals the current name, with or without
     * its extension. For example, scan.pdf with new name scan returns false. Otherwise FileUtils
     * picks a non-colliding name and the file is renamed within its own parent folder.
     */
    private boolean renameFile(Path path, String fileName) {
        File file = new File(path.getPath());
        String displayName = file.getName();

        if (displayName.equals(fileName)) {
            return false;
        }

        if (displayName.substring(0, displayName.lastIndexOf(".")).equals(fileName)) {
            return false;
        }

        List<Path> pathArrayList = getPathArr();
        String dupName = FileUtils.getDuplicateNameInSDCard(file, pathArrayList, fileName);
        return EventManager.renameInSDCard(file, new File(file.getParent(), dupName));
    }

    /**
     * Same flow as renameFile, but compares only the full folder name and uses the folder-specific
     * duplicate-name helper.
     */
    private boolean renameFolder(Path path, String fileName) {
        File file = new File(path.getPath());
        String displayName = file.getName();
        if (displayName.equals(fileName)) {
            return false;
        }

        List<Path> pathArrayList = getPathArr();
        String dupName = FileUtils.getDuplicateFolderNameInSDCard(file, pathArrayList, fileName);
        return EventManager.renameInSDCard(file, new File(file.getParent(), dupName));

    }

    /**
     * True between onDragStart and onDrop; onClick and onKey both check it to ignore input during
     * a drag.
     */
    private boolean mIsDragging;

    /**
     * During a drag the cancel and select-all controls are dimmed to half opacity and disabled,
     * and the flag is set. Passing false restores full opacity and input.
     */
    private void enableStateDrag(boolean enable) {
        if (enable) {
            tvCancelSelect.setAlpha(0.5f);
            cbAll.setAlpha(0.5f);
        } else {
            tvCancelSelect.setAlpha(1f);
            cbAll.setAlpha(1f);
        }
        tvCancelSelect.setEnabled(!enable);
        cbAll.setEnabled(!enable);
        mIsDragging = enable;
    }


    /**
     * Long press only starts selection in the grid layout (type 3); onLongClickItem returns at
     * once for the list layout.
     */
    @Override
    public void onLongClick(int position) {
        Path path = mAdapter.getItem(position);
        if (path != null) {
            onLongClickItem(mAdapter.getTypeShowList() == 3, path);
        }
    }


    /**
     * Marks the drag as started, then starts selection with the dragged item. The position indexes
     * mChildList, which is valid because dragging is only enabled in NONE mode.
     */
    @Override
    public void onDragStart(int position) {
        enableStateDrag(true);
        Path path = mChildList.get(position);
        onLongClickItem(mAdapter.getTypeShowList() == 3, path);
    }

    private DragController mDragController;

    @Override
    public void onDragging(int position) {
    }


    /**
     * Runs the move, then ends the drag state whether or not the move succeeded.
     */
    @Override
    public boolean onDrop(int from, int to) {
        boolean result = dragFileFolder(from, to);
        enableStateDrag(false);
        // The controller receives the negation of the move result, so true goes back when no move
        // happened.
        return !result;
    }

    /**
     * Opens the per-item options sheet after hiding the keyboard. Without stored card permission,
     * the permission is requested and nothing else happens.
     */
    @Override
    public void onClickMore(int position, Path path) {

        if (Utils.shared().checkKeyboardVisible()) {
            Utils.shared().showHideKeyBoard(getActivity(), false);
        }

        if (!hasWriteSdcardPermission()) {
            requestWriteSdCardPermission();
            return;
        }
        DialogFragmentShowOption optionFragment = DialogFragmentShowOption.getInstance(new DialogFragmentShowOption.OnClickOption() {

            @Override
            public void onClickShare(Path path) {
                File file = new File(path.getPath());
                // A folder is zipped into a temporary file and shared as a zip when zipping
                // succeeds; a file is shared directly as a PDF.
                if (file.isDirectory()) {
                    showProgressDialog(false, true);
                    String newPathFolder = Utils.getTempPath("", "PdfScanner" + System.currentTimeMillis() + ".zip");
                    ZipUtils.zip(file.getPath(), newPathFolder, success -> {
                        hideProgressDialog();
                        if (success) {
                            FileUtils.shareFile(new File(newPathFolder), "application/zip", getActivity());
                        } else {
                            showSnackBarError(getString(R.string.error_share_folder), 3000);
                        }
                    });
                } else {
                    FileUtils.shareFile(file, "application/pdf", getActivity());
                }
            }

            @Override
            public void onClickRename(Path path) {
                showRenameDialog(path);
            }

            @Override
            public void onClickDelete(Path path) {
                showDeleteDialog(path);
            }

            @Override
            public void onClickMove(Path path) {
                List<Path> paths = new ArrayList<>();
                paths.add(path);
                moveFileFolder(paths);
            }
        }, 2, path);

        // Shown only when no sheet with this tag is already attached, so quick repeated taps do
        // not stack sheets.
        if (getChildFragmentManager().findFragmentByTag(DialogFragmentShowOption.TAG) == null) {
            optionFragment.show(getChildFragmentManager(), DialogFragmentShowOption.TAG);
        }
    }

    /**
     * In selection mode with an enabled item, a tap toggles the item and updates the count.
     * Otherwise, after the Utils.onClickSafe gate, the tap opens the folder or file.
     */
    @Override
    public void onClickItem(boolean isEnable, boolean isFolderPath, Path path) {
        if (isEnable && mCurrentState == ScreenState.SELECT) {
            onClickItemSelect(path);
            showNumberItemSelected(mAdapter.getSelectedList().size());
        } else {
            if (!Utils.onClickSafe()) {
                return;
            }
            // The search text is saved before leaving, so a later back can restore the same
            // filtered view.
            if (mCurrentState == ScreenState.SEARCHING) {
                mTextSearch.push(edtSearch.getText().toString());
            }
            if (isFolderPath) {
                openFolder((FolderPath) path);

            } else {
                openFile(path);
            }
        }
    }


    /**
     * Inside selection mode, a long press toggles the item. Otherwise the item is checked and its
     * cell refreshed at its index in whichever list is on screen, the current mode is pushed, and
     * selection mode begins. When searching, the search text is saved first.
     */
    public void onLongClickItem(boolean isParentEnable, Path path) {
        if (!isParentEnable) {// switch list
            return;
        }
        if (mCurrentState == ScreenState.SELECT) {
            onClickItemSelect(path);
        } else {
            path.setChecked(true);
            mAdapter.addSelected(path);
            if (mCurrentState == ScreenState.NONE) {
                mAdapter.notifyItemChanged(mChildList.indexOf(path));
            } else if (mCurrentState == ScreenState.SEARCHING) {
                mTextSearch.push(edtSearch.getText().toString());
                mAdapter.notifyItemChanged(mFilterList.indexOf(path));
            }
            // Saving the mode here lets cancelSelected and closeShare pop it and go back to
            // browsing or searching.
            mPreviousState.push(mCurrentState);
            showStateSelect();
        }
        showNumberItemSelected(mAdapter.getSelectedList().size());
    }

    /**
     * A missing folder only shows a toast. Otherwise the current mode is pushed before
     * showStateNone overwrites it, so back from a folder opened during a search returns to that
     * search.
     */
    private void openFolder(FolderPath folderPath) {
        File file = new File(folderPath.getPath());
        if (!file.exists()) {
            Toast.makeText(getContext(), getString(R.string.directory_not_exist), Toast.LENGTH_SHORT).show();
            return;
        }

        // The path is pushed before the reload because reloadDataInFolder reads the stack depth to
        // choose the root or subfolder title.
        mPreviousState.push(mCurrentState);
        showStateNone(false);
        mStackFolderPath.push(folderPath.getPath());
        reloadDataInFolder(folderPath.getPath());
    }

    /**
     * Opens a preview over the activity content. Each callback reloads the current folder, because
     * the preview can delete, move or rename the file.
     */
    private void openFile(final Path path) {
        if (!new File(path.getPath()).exists()) {
            Toast.makeText(getContext(), getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
            return;
        }
        addFragmentWithAnimation(PreviewPDFLocalFragment.newInstance(new PreviewPDFLocalFragment.IOnBackStack() {
            @Override
            public void onBackFromPreview(boolean isOpenEncrypt, String password) {
                removePreviewFragment();
                reloadDataInFolder(mStackFolderPath.peek());
                // The list stayed in search mode while the preview was open, so the text saved by
                // onClickItem is popped here to keep mTextSearch balanced.
                if (mCurrentState == ScreenState.SEARCHING) {
                    mTextSearch.pop();
                }
            }

            @Override
            public void onBackDelete() {
                removePreviewFragment();
                reloadDataInFolder(mStackFolderPath.peek());
            }

            @Override
            public void moveFileSuccess(String typeSuccess) {
                showSnackBarSuccess(typeSuccess, 5000);
                reloadDataInFolder(mStackFolderPath.peek());
            }

            @Override
            public void onBackRename(String pathName) {
                showStatusBar();
                reloadDataInFolder(mStackFolderPath.peek());
            }

            // Removes the preview found through its static instance, then reapplies this screen's
            // status bar.
            private void removePreviewFragment() {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(PreviewPDFLocalFragment.getInstance());
                fragmentTransaction.commit();
                showStatusBar();
            }
        }, path.getPath(), 2, path, false, ""));
    }

    /**
     * Switches to the selection toolbar and bottom controls and hides the path label. Dragging is
     * turned off while selecting, and focus goes back to the container so back reaches onKey.
     */
    private void showStateSelect() {
        if (Utils.shared().checkKeyboardVisible()) {
            Utils.shared().showHideKeyBoard(getActivity(), false);
        }

        mCurrentState = ScreenState.SELECT;
        iclControlSelected.setVisibility(View.VISIBLE);
        tvPath.setVisibility(View.INVISIBLE);
        toolbarNone.setVisibility(View.GONE);
        toolbarSearch.setVisibility(View.GONE);
        toolbarSelected.setVisibility(View.VISIBLE);
        mDragController.setEnableDrag(false);
        getContainerView().requestFocus();
        getContainerView().setOnKeyListener(this);

    }

    /**
     * Shows 1 Item for a single selection and N Items otherwise, so 3 gives 3 Items. The
     * select-all icon reflects whether every item currently in the adapter is selected.
     */
    private void showNumberItemSelected(int size) {

        if (Utils.shared().checkKeyboardVisible()) {
            Utils.shared().showHideKeyBoard(getActivity(), false);
        }

        if (size > 0) {
            if (size == 1) {
                tvCountItem.setText("1 Item");
            } else {
                tvCountItem.setText(String.format("%d Items", size));
            }

            // The adapter's item count is the filtered list while searching, so select-all
            // compares against what is visible.
            if (size == mAdapter.getItemCount()) {
                mIsSelectAll = true;
                cbAll.setImageResource(R.drawable.ic_selected);
            } else {
                mIsSelectAll = false;
                cbAll.setImageResource(R.drawable.ic_select);
            }
        } else {
            // With zero selected, outside of search, the selection bars are hidden and all checks
            // are cleared.
            if (mCurrentState != ScreenState.SEARCHING) {
                toolbarSelected.setVisibility(View.GONE);
                iclControlSelected.setVisibility(View.GONE);
                mAdapter.unSelectedAll();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Deselecting the last selected item leaves selection mode entirely.
     */
    private void onClickItemSelect(Path path) {
        mAdapter.changeStateChecked(path);
        if (mAdapter.getSelectedList().size() == 0) {
            cancelSelected(false);
        }
    }

    /**
     * Pops the mode pushed when selection began and restores it; the pop needs that entry to
     * exist.
     */
    private void cancelSelected(boolean reloadData) {
        iclControlSelected.setVisibility(View.GONE);
        cbAll.setImageResource(R.drawable.ic_select);
        mIsSelectAll = false;
        mAdapter.unSelectedAll();
        ScreenState state = mPreviousState.pop();
        backToPreviousState(state, reloadData);
    }

    /**
     * Acts as a toggle: when everything is selected, selection mode ends; otherwise every adapter
     * item is selected and the count is updated.
     */
    public void onClickChooseAllFile() {
        if (mIsSelectAll) {
            cancelSelected(false);
        } else {
            mIsSelectAll = true;
            List<Path> pathSelected = mAdapter.setSelectedAll();
            showNumberItemSelected(pathSelected.size());
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets to plain browsing. The keyboard is hidden, search text and filter are cleared, all
     * selection is dropped, the adapter shows mChildList again, and drag is enabled.
     */
    private void showStateNone(boolean reloadData) {
        if (Utils.shared().checkKeyboardVisible()) {
            Utils.shared().showHideKeyBoard(getActivity(), false);
        }

        mCurrentState = ScreenState.NONE;
        // Clearing the text can fire the search watcher, which hides the list; the list is made
        // visible again afterwards, so the order of these two lines matters.
        edtSearch.getText().clear();
        rcListItem.setVisibility(View.VISIBLE);

        tvPath.setVisibility(View.VISIBLE);
        toolbarNone.setVisibility(View.VISIBLE);
        toolbarSearch.setVisibility(View.GONE);
        toolbarSelected.setVisibility(View.GONE);
        tvNoResultFound.setVisibility(View.GONE);

        // This only shows the empty placeholder; hiding it is left to checkNullFolder.
        if (mChildList.isEmpty()) {
            iclEmpty.setVisibility(View.VISIBLE);
        }

        mFilterList.clear();
        mAdapter.unSelectedAll();
        mAdapter.setDataList(mChildList);
        mDragController.setEnableDrag(true);
        getContainerView().requestFocus();
        getContainerView().setOnKeyListener(this);

    }

    /**
     * Enters search mode. isFilter true shows the list already filtered and scrolled to the top,
     * and false hides it until the user types. Drag is disabled because positions would not match
     * mChildList.
     */
    private void showStateSearch(boolean isFilter, String key) {
        mCurrentState = ScreenState.SEARCHING;
        tvPath.setVisibility(View.INVISIBLE);
        iclEmpty.setVisibility(View.GONE);
        toolbarNone.setVisibility(View.GONE);
        toolbarSearch.setVisibility(View.VISIBLE);
        toolbarSelected.setVisibility(View.GONE);

        if (isFilter) {
            rcListItem.setVisibility(View.VISIBLE);
            rcListItem.scrollToPosition(0);
        } else {
            rcListItem.setVisibility(View.GONE);
        }
        edtSearch.setText(key);
        edtSearch.requestFocus();
        edtSearch.setOnKeyListener(this);
        edtSearch.setSelection(edtSearch.getText().length());
        mDragController.setEnableDrag(false);
        // The keyboard is opened after a 100 ms delay on the view, once the search field has taken
        // focus.
        getView().postDelayed(() -> Utils.shared().showHideKeyBoard(true, edtSearch), 100);
        setOnTextSearchListener(mTextSearchWatcher);
    }

    /**
     * The watcher is removed before the text is cleared so that clearing does not run the filter.
     * The pop discards the mode saved when the search began, and showStateNone then shows the full
     * folder.
     */
    private void cancelSearch() {
        if (Utils.shared().checkKeyboardVisible()) {
            Utils.shared().showHideKeyBoard(false, edtSearch);
        }
        edtSearch.removeTextChangedListener(mTextSearchWatcher);
        edtSearch.setText("");
        tvNoResultFound.setVisibility(View.GONE);
        mPreviousState.pop();
        showStateNone(true);
    }

    /**
     * Reacts only after each edit and trims the text first. Blank text hides the list, the
     * no-result label and the clear button; any other text shows the clear button and filters
     * mChildList.
     */
    private TextWatcher mTextSearchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String keySearch = editable.toString().trim();
            if (keySearch.equals("")) {
                rcListItem.setVisibility(View.GONE);
                tvNoResultFound.setVisibility(View.GONE);
                tvClearSearch.setVisibility(View.GONE);
            } else {
                tvClearSearch.setVisibility(View.VISIBLE);
                filter(keySearch);
            }
        }
    };


    /**
     * Tree URI chosen in the document picker; it is also saved in preferences under TREE_URI.
     */
    private Uri treeUri;
    /**
     * Request code for the picker started in showOpenDocumentTree and matched in onActivityResult.
     */
    private static final int REQUEST_CODE_SD_CARD_PERMISSION = 0x2a;

    /**
     * When the picker returns a URI, read and write access is granted and made persistable so it
     * survives restarts, and the URI is stored with ACCEPT. A result without data stores DENIED,
     * which hasWriteSdcardPermission then uses to block write actions.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SD_CARD_PERMISSION) {
            if (data != null) {
                treeUri = data.getData();
                DocumentFile.fromTreeUri(MyApplication.getContext(), treeUri);
                getActivity().grantUriPermission(Utils.getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getActivity().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Utils.shared().setSharedPreferenceUri("TREE_URI", treeUri);
                Utils.shared().setSharedPreference("PERMISSION_SDCARD", "ACCEPT");
            } else {
                // A cancelled picker is recorded as refused, so later delete, move and share taps
                // ask again.
                Utils.shared().setSharedPreference("PERMISSION_SDCARD", "DENIED");
            }
        }
    }

    /**
     * The picker is shown again in three cases: no URI has been stored, the stored URI's volume id
     * is not among the current volume paths, or StorageUtil.checkUri rejects it.
     */
    public void requestWriteSdCardPermission() {
        Uri permissionUri = Utils.getSharedPreferenceUri("TREE_URI");
        if (Uri.EMPTY.equals(permissionUri)) {
            showOpenDocumentTree();
        } else {
            String uriId = FileUtils.getVolumeIdFromTreeUri(permissionUri);
            if (!EventManager.getVolumePath().contains(uriId)) {
                showOpenDocumentTree();
            } else {
                if (!StorageUtil.checkUri(getActivity(), permissionUri)) {
                    showOpenDocumentTree();
                }
            }
        }
    }

    /**
     * Below Android N a plain document-tree intent is used. From N on, the intent is built from
     * the card's StorageVolume with createAccessIntent(null), and its action is then switched to
     * ACTION_OPEN_DOCUMENT_TREE. A plain tree intent is the fallback when no volume or intent is
     * found.
     */
    private void showOpenDocumentTree() {
        Intent intent = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        } else {
            StorageManager sm = getActivity().getSystemService(StorageManager.class);
            // Index 0 assumes getStorageDirectoriesSdCard returns at least one path.
            String sCard = StorageUtil.getStorageDirectoriesSdCard(getContext())[0];
            StorageVolume volume = sm.getStorageVolume(new File(sCard));

            if (volume != null) {
                intent = volume.createAccessIntent(null);
            }

            if (intent == null) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            } else {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT_TREE);
            }
        }
        startActivityForResult(intent, REQUEST_CODE_SD_CARD_PERMISSION);
    }

    /**
     * Supplies the layout that the base fragment inflates and binds to the annotated views.
     */
    @Override
    public int getViewResource() {
        return R.layout.fragment_mobile_device;
    }


    /**
     * Always reports that back was not handled; this fragment handles back in onKey instead.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
