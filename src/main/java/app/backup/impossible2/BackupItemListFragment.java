/*
 * Shows stored image and video items as a four-column grouped grid and lets the user select
 * several of them to delete or download. onCreateView builds a DeleteItemsPresenter. The presenter
 * loads the data and calls back through ItemListFragmentView to switch between the loading,
 * content, no-data and error panes. The adapter drives selection mode: its onSelectionModeChanged
 * callback swaps the bottom navigation for the multi-selection tab and updates the title, the
 * toolbar menu and the back-press handler. Delete and download go through confirmation dialogs
 * whose request codes route their events and button presses back to onDialogEvent and
 * onButtonClick, with the selected unique ids carried in the dialog's data bundle.
 */
package app.backup.impossible2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenLogger;
import app.analytics.ScreenViewTracker;
import app.ui.backup.BackupItemAdapter;
import broadcast.BroadcastSender;
import app.core.ComponentFactory;
import app.info.GridSpacingDecoration;
import app.dialog4.BasicDialogFragment;
import app.dialog4.DialogResultDispatcher;
import app.factory.ClientFactory;
import app.ui.anim.FileSizeFormatter;
import app.grouping.GroupedDataList;
import app.media.MediaType;
import app.model.SelectionThumbDataInfo;
import app.model.ThumbData;
import app.presenter.DeleteItemsPresenter;
import app.dialog2.ProgressDialogFragment;
import app.media.prompt.MediaPromptTracker;
import app.reset.AppResetter;
import app.util.BrowserLauncher;
import app.util.SelectionSummaryKt;

import java.util.ArrayList;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.backup.detail.BackupItemDetailActivity;
import jp.co.weltalin.android.ybackup.backup.list.presentation.groupedlist.GroupedGridLayoutManager;
import jp.co.weltalin.android.ybackup.download.DownloadService;
import jp.co.weltalin.android.ybackup.navigation.BottomNavigationController;
import jp.co.weltalin.android.ybackup.utils.concurrent.ConcurrentDuplicationChecker;
import jp.co.weltalin.android.ybackup.utils.concurrent.TryableChecker;
import jp.co.weltalin.android.ybackup.view.IndexedScrollBar;

/**
 * Implements the view contract and the adapter, click and dialog listeners itself, so every
 * callback lands in this one object and shares its adapter, presenter and loggers.
 */
public class BackupItemListFragment extends Fragment implements ItemListFragmentView, BackupItemAdapter.ItemCheckListener, BackupItemAdapter.FooterListener, BackupItemAdapter.SelectionListener, View.OnClickListener, DialogResultDispatcher.DialogEventListener, DialogResultDispatcher.ButtonClickListener {

    /**
     * Assigned in onCreateView through setPresenter, so reloadList can only run once the view has
     * been created.
     */
    private ItemListPresenter presenter;
    private BackupItemAdapter adapter;
    /**
     * Its visibility is the selection-mode flag that onPrepareOptionsMenu reads, and
     * setMultiSelectionMode is the only place that changes it.
     */
    private LinearLayout multiSelectionTab;
    private ActionBar actionBar;
    private TextView titleView;
    private AnalyticsLogger eventLogger;
    private ScreenViewTracker pageLogger;
    private ScreenLogger viewLogger;
    /**
     * Starts disabled so back presses get the default handling. onSelectionModeChanged enables it
     * only while selection mode is on, and then a back press just leaves selection mode.
     */
    private OnBackPressedCallback backPressCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            if (adapter.isSelectionMode()) {
                adapter.setSelectionMode(false);
            }
        }
    };
    /**
     * Registered in a field initializer because the Activity Result API needs registration before
     * the fragment is started; results from the detail screen arrive in onDetailResult.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onDetailResult(result));

    /**
     * Builds the warning shown when the selection is larger than the available space. The image
     * and video lines are added only for nonzero counts: with 3 images and 0 videos the message is
     * the image line, the two size lines and the error text. Request code 3 routes this dialog's
     * callbacks.
     */
    private void showDownloadErrorDialog(final long availableSize, final SelectionThumbDataInfo selectionThumbDataInfo) {
        if (!isAdded()) {
            return;
        }

        int imageCount = selectionThumbDataInfo.getImageCount();
        int videoCount = selectionThumbDataInfo.getVideoCount();
        String targetTotalSizeStr = FileSizeFormatter.formatSize(selectionThumbDataInfo.getTotalFileSize());
        String availableSizeStr = FileSizeFormatter.formatSize(availableSize);

        final StringBuilder messageBuilder = new StringBuilder();

        if (imageCount != 0) {
            messageBuilder.append(getString(R.string.fragment_backupitem_dialog_message_image, imageCount));
        }
        if (videoCount != 0) {
            messageBuilder.append(getString(R.string.fragment_backupitem_dialog_message_video, videoCount));
        }
        messageBuilder.append(
                getString(R.string.fragment_backupitem_dialog_message_file_size, targetTotalSizeStr)
        ).append(
                getString(R.string.fragment_backupitem_dialog_message_available_size, availableSizeStr)
        ).append(
                getString(R.string.fragment_backupitem_available_size_error_message)
        );

        BasicDialogFragment dialog = new BasicDialogFragment.Builder()
                .setImageResId(
                        R.drawable.ic_ybkup_img_dl_caution
                )
                .setTitle(getString(R.string.fragment_backupitem_download_error_title))
                .setMessage(new String(messageBuilder))
                .setNegativeButtonLabel(getString(R.string.close))
                .setTargetFragment(this, 3)
                .build();
        dialog.showDialog(getParentFragmentManager(), "download_error");
    }

    private void onDetailResult(ActivityResult result) {
        // Only result code 1 from the detail screen reloads the list; any other code, including a
        // plain back, leaves the list unchanged.
        int resultCode = result.getResultCode();
        if (resultCode == 1) {
            reloadList();
        }
    }

    private void showSelectionModeMessage() {
        eventLogger.logView((BackupLogs.fileListLog()));
    }

    /**
     * Starts the presenter at once. A new presenter is created and started every time onCreateView
     * runs.
     */
    public void setPresenter(ItemListPresenter presenter) {
        this.presenter = presenter;
        presenter.start();
    }

    /**
     * Turns on the options menu, so the refresh and multi-select items from onCreateOptionsMenu
     * appear.
     */
    public static BackupItemListFragment newInstance() {
        BackupItemListFragment fragment = new BackupItemListFragment();
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three loggers are created before any view exists because the click, dialog and list
        // callbacks below all log through them.
        eventLogger = new AnalyticsLogger(getContext(),
                AnalyticsLogger.PageData.BACKUP_ITEM_LIST);
        pageLogger = new ScreenViewTracker("backup-itemlist");
        viewLogger = new ScreenLogger("backup-itemlist");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_backup_item_list, container, false);

        // The same tracker instance is handed to both the presenter and the adapter.
        MediaPromptTracker promptTracker = new MediaPromptTracker(this);

        // The presenter is created before the adapter. setupRecyclerView below assigns the adapter
        // that later presenter callbacks update.
        setPresenter(new DeleteItemsPresenter(
                this,
                ComponentFactory.createBoxFileSender(getContext(),
                        ComponentFactory.getContextExecutor(getContext())),
                promptTracker,
                ComponentFactory.createBoxFileUploader(getContext())
        ));

        RecyclerView recyclerView = setupRecyclerView(v, promptTracker);

        setupScrollBar(v, recyclerView);
        setupToolbar(v);
        setupMultiSelectionTab(v);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_backup_item_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Selection mode is read from the tab's visibility rather than from the adapter, so the
        // menu follows whatever setMultiSelectionMode last showed.
        boolean isMultiSelectionMode = (multiSelectionTab.getVisibility() == View.VISIBLE);

        // In selection mode both toolbar items are hidden. Otherwise multi-select is enabled only
        // when the adapter reports at least one row, so an empty list shows it disabled.
        setMenuItemsVisible(!isMultiSelectionMode, menu);

        if (!isMultiSelectionMode) {
            final boolean enableMultiSelection = adapter.getItemCount() > 0;
            menu.findItem(R.id.menu_multi_selection).setEnabled(enableMultiSelection);
            logSelectionStateChanged(enableMultiSelection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                reloadList();
                logRefreshMenu();
                return true;
            case R.id.menu_multi_selection:
                adapter.setSelectionMode(true);
                logSelectMenuClick();
                return true;
            // The home button is shown only in selection mode, where it acts as cancel and returns
            // to the normal list.
            case android.R.id.home:
                adapter.setSelectionMode(false);
                logListHeaderCancel();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void logRefreshMenu() {
        eventLogger.logClick("list_mn", "refresh");
    }

    private void logListHeaderCancel() {
        eventLogger.logClick("list_hd", "cancel");
    }

    private void logSelectMenuClick() {
        eventLogger.logClick("list_mn", "select");
    }

    private void logSelectionStateChanged(boolean enableMultiSelection) {
        eventLogger.logView(BackupLogs.listMenuLog(enableMultiSelection));
    }

    private void setMenuItemsVisible(boolean visible, Menu menu) {
        // Index 0 and index 1 are the first two items of menu_backup_item_list; reordering that
        // resource changes which items get hidden.
        menu.getItem(0).setVisible(visible);
        menu.getItem(1).setVisible(visible);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads on both hiding and showing, so returning to this screen fetches fresh data.
        super.onHiddenChanged(hidden);
        reloadList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ComponentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Registered with this fragment as lifecycle owner, so the callback is removed
        // automatically when the fragment is destroyed.
        activity.getOnBackPressedDispatcher().addCallback(this, backPressCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requests data and shows the loading pane. The presenter later replaces that pane through
        // showItems, showEmptyList or showLoadError.
        reloadList();
        showListLoading(getActivity());

        // Each retry button logs its own click key and then reloads.
        view.findViewById(R.id.btn_no_data_error_reload).setOnClickListener(createNoDataRetryListener());
        view.findViewById(R.id.btn_loaderror_retry).setOnClickListener(createLoadErrorRetryListener());
    }

    private void setupToolbar(View v) {
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.setSupportActionBar(toolbar);
        actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The up arrow starts hidden and its indicator is a cross, so once selection mode
            // shows it, the home button reads as a cancel control.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.selector_ybkup_btn_cross_setting);
        }

        titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.fragment_backupitem_list_title);
    }

    private RecyclerView setupRecyclerView(View v, MediaPromptTracker promptTracker) {
        Context context = v.getContext();

        // The adapter, the spacing decoration and the layout manager all receive this one column
        // count, which keeps them in step.
        final int spanNum = 4;
        // Starts with an empty grouped list; real data arrives later through showItems.
        adapter = new BackupItemAdapter(context,
                GroupedDataList.empty(),
                ConcurrentDuplicationChecker.create(),
                TryableChecker.create(),
                promptTracker,
                spanNum);
        adapter.setItemListener(this);
        adapter.setFooterListener(this);
        adapter.setSelectionListener(this);

        final RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

        // This is a dimension resource id, not a pixel value, and it is passed together with the
        // context.
        final int gridSpace = R.dimen.grid_space;
        GridSpacingDecoration decoration = new GridSpacingDecoration(context, gridSpace, spanNum);
        GroupedGridLayoutManager gridLayout = new GroupedGridLayoutManager(context, spanNum, adapter);

        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(gridLayout);
        recyclerView.setAdapter(adapter);

        return recyclerView;
    }

    private void setupScrollBar(View v, RecyclerView recyclerView) {
        IndexedScrollBar scrollBar = (IndexedScrollBar) v.findViewById(R.id.indexed_scrollbar);
        scrollBar.attachRecyclerView(recyclerView);
        // For the position being scrolled past, the scrollbar shows the adapter's item label, or
        // null when no adapter is set yet.
        scrollBar.setScrollTextListener(new IndexedScrollBar.ScrollTextProvider() {
            @Override
            public String getScrollText(int position) {
                if (adapter != null) {
                    return adapter.getItemLabel(position);
                }
                return null;
            }
        });
        scrollBar.setHideListener(new IndexedScrollBar.HideListener() {
            @Override
            public void onHide() {
            }
        });
    }

    /**
     * The delete and download buttons are always toggled together.
     */
    private void setMultiSelectionButtonsEnabled(boolean enabled) {
        ((TextView) multiSelectionTab.findViewById(R.id.tab_multi_selection_delete)).setEnabled(enabled);
        ((TextView) multiSelectionTab.findViewById(R.id.tab_multi_selection_download)).setEnabled(enabled);
    }

    /**
     * There are three cases: the plain title outside selection mode; the counting title in
     * selection mode with, say, 5 items selected; and the no-selection title when selection mode
     * is on with 0 items selected.
     */
    private void updateTitle(boolean selectionMode, int selectedItemCount) {
        if (!selectionMode) {
            titleView.setText(R.string.fragment_backupitem_list_title);
        } else if (selectedItemCount > 0) {
            titleView.setText(getString(R.string.fragment_backupitem_list_title_select, selectedItemCount));
        } else {
            titleView.setText(R.string.fragment_backupitem_list_title_non_select);
        }
    }

    /**
     * Logs the reload click before reloading; the load-error listener below does the same with the
     * retry key.
     */
    private View.OnClickListener createNoDataRetryListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReloadButtonClicked();
                reloadList();
            }
        };
    }

    private View.OnClickListener createLoadErrorRetryListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryButtonClicked();
                reloadList();
            }
        };
    }

    /**
     * Both tab buttons go to this fragment's onClick, which dispatches on the view id.
     */
    private void setupMultiSelectionTab(View v) {
        multiSelectionTab = (LinearLayout) v.findViewById(R.id.tab_multi_selection);
        ((TextView) multiSelectionTab.findViewById(R.id.tab_multi_selection_delete)).setOnClickListener(this);
        ((TextView) multiSelectionTab.findViewById(R.id.tab_multi_selection_download)).setOnClickListener(this);
    }

    @Override
    public void sendPageLog() {
        // Reports the screen view through all three loggers, generating the cookie before the
        // status view log is sent.
        eventLogger.generateEICookie();
        eventLogger.logViewWithStatus();

        pageLogger.sendScreenView();
        viewLogger.trackScreen();
    }

    public void logItemDetail(MediaType type, long dateMillis, int position, boolean thumbExists) {
        // The position is zero-based here and logged one-based, so the first item is sent as
        // position 1.
        eventLogger.logClick("atcl", "item");
        eventLogger.logEventWithData("inf_item_detail",
                BackupLogs.fileParams(type, dateMillis, position + 1, thumbExists));
    }

    public void onRetryButtonClicked() {
        eventLogger.logClick("retry", "btn");
    }

    public void onReloadButtonClicked() {
        eventLogger.logClick("rld", "btn");
    }

    public void onNextButtonClicked() {
        eventLogger.logClick("next", "btn");
    }

    @Override
    public void showItems(GroupedDataList groupedDataList) {
        // Ignores null data and any call that arrives while the fragment is not added. Otherwise
        // it switches to the content pane and then hands the items to the adapter.
        if (groupedDataList == null || !isAdded()) {
            return;
        }
        showListContent(getActivity());
        adapter.updateItems(groupedDataList);
    }

    @Override
    public void showLoadError() {
        showLoadError(getActivity());
    }

    /**
     * Each of the four pane methods makes exactly one of content (grid plus scrollbar), loading,
     * load error or no data visible and hides the rest. All of them look views up through the
     * activity and do nothing when the fragment is detached.
     */
    private void showListContent(Activity activity) {
        if (!isAdded() || activity == null) {
            return;
        }
        activity.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.indexed_scrollbar).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.list_loading).setVisibility(View.GONE);
        activity.findViewById(R.id.list_load_error).setVisibility(View.GONE);
        activity.findViewById(R.id.list_no_data).setVisibility(View.GONE);
    }

    private void showListLoading(Activity activity) {
        if (!isAdded() || activity == null) {
            return;
        }
        activity.findViewById(R.id.recycler_view).setVisibility(View.GONE);
        activity.findViewById(R.id.indexed_scrollbar).setVisibility(View.GONE);
        activity.findViewById(R.id.list_loading).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.list_load_error).setVisibility(View.GONE);
        activity.findViewById(R.id.list_no_data).setVisibility(View.GONE);
    }

    private void showLoadError(Activity activity) {
        if (!isAdded() || activity == null) {
            return;
        }
        activity.findViewById(R.id.recycler_view).setVisibility(View.GONE);
        activity.findViewById(R.id.indexed_scrollbar).setVisibility(View.GONE);
        activity.findViewById(R.id.list_loading).setVisibility(View.GONE);
        activity.findViewById(R.id.list_no_data).setVisibility(View.GONE);
        activity.findViewById(R.id.list_load_error).setVisibility(View.VISIBLE);
    }

    private void showNoData(Activity activity) {
        if (!isAdded() || activity == null) {
            return;
        }
        activity.findViewById(R.id.recycler_view).setVisibility(View.GONE);
        activity.findViewById(R.id.indexed_scrollbar).setVisibility(View.GONE);
        activity.findViewById(R.id.list_loading).setVisibility(View.GONE);
        activity.findViewById(R.id.list_no_data).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.list_load_error).setVisibility(View.GONE);
    }

    @Override
    public void showEmptyList() {
        // Clears the adapter as well as switching panes, so old rows are gone if the content pane
        // is shown again.
        adapter.updateItems(GroupedDataList.empty());

        showNoData(getActivity());
    }

    @Override
    public void showSyncComplete() {
        eventLogger.logView(BackupLogs.retryLog());
    }

    @Override
    public void showEmptyNotice() {
        eventLogger.logView(BackupLogs.reloadLog());
    }

    @Override
    public void onSelectionChanged(int selectedItemSize) {
        setMultiSelectionButtonsEnabled(selectedItemSize > 0);
        updateTitle(adapter.isSelectionMode(), selectedItemSize);
    }

    private void logDeleteTabClick() {
        eventLogger.logClick("list_ft", "delete");
    }

    private void logDownloadTabClick() {
        eventLogger.logClick("list_ft", "dl");
    }

    private void showDeleteConfirmDialog() {
        if (!isAdded()) {
            return;
        }
        // The delete path summarizes the selection here. The download path receives a summary its
        // caller has already built for the space check.
        SelectionThumbDataInfo selectionThumbDataInfo = SelectionSummaryKt.summarize(
                adapter.getSelectedItems());

        ArrayList<String> uniqIdList = selectionThumbDataInfo.getSelectionUniqIdList();
        int imageCount = selectionThumbDataInfo.getImageCount();
        int videoCount = selectionThumbDataInfo.getVideoCount();
        String targetTotalSizeStr = FileSizeFormatter.formatSize(selectionThumbDataInfo.getTotalFileSize());

        final StringBuilder messageBuilder = new StringBuilder();

        if (imageCount != 0) {
            messageBuilder.append(getString(R.string.fragment_backupitem_dialog_message_image, imageCount));
        }
        if (videoCount != 0) {
            messageBuilder.append(getString(R.string.fragment_backupitem_dialog_message_video, videoCount));
        }
        messageBuilder.append(
                getString(R.string.fragment_backupitem_dialog_message_file_size, targetTotalSizeStr)
        ).append(
                getString(R.string.fragment_backupitem_confirm_delete_dialog_message)
        );

        // The selected unique ids travel in the dialog's data bundle under this key.
        // handleDeleteConfirmResult reads the same key, so both sides must change together.
        Bundle dialogBundle = new Bundle();
        dialogBundle.putStringArrayList(
                "selection_thumb_data_uniq_id_list",
                uniqIdList
        );

        // Request code 4 links this dialog to the delete handlers in onDialogEvent and
        // onButtonClick.
        BasicDialogFragment dialog = new BasicDialogFragment.Builder()
                .setImageResId(R.drawable.ic_ybkup_img_delete)
                .setTitle(getString(R.string.fragment_backupitem_confirm_delete_dialog_title))
                .setMessage(new String(messageBuilder))
                .setLinkMessage(getString(R.string.dialog_backup_item_detail_delete_link_message))
                .setPositiveButtonLabel(getString(R.string.remove))
                .setNegativeButtonLabel(getString(R.string.cancel))
                .setTargetFragment(this, 4)
                .setData(dialogBundle)
                .build();

        dialog.showDialog(getParentFragmentManager(), "multi_delete");
    }

    private void showDownloadConfirmDialog(SelectionThumbDataInfo selectionThumbDataInfo) {
        if (!isAdded()) {
            return;
        }
        ArrayList<String> uniqIdList = selectionThumbDataInfo.getSelectionUniqIdList();
        int imageCount = selectionThumbDataInfo.getImageCount();
        int videoCount = selectionThumbDataInfo.getVideoCount();
        String targetTotalSizeStr = FileSizeFormatter.formatSize(selectionThumbDataInfo.getTotalFileSize());

        final StringBuilder messageBuilder = new StringBuilder();

        if (imageCount != 0) {
            messageBuilder.append(getString(R.string.fragment_backupitem_dialog_message_image, imageCount));
        }
        if (videoCount != 0) {
            messageBuilder.append(getString(R.string.fragment_backupitem_dialog_message_video, videoCount));
        }
        messageBuilder.append(
                getString(R.string.fragment_backupitem_dialog_message_file_size, targetTotalSizeStr)
        ).append(
                getString(R.string.fragment_backupitem_confirm_dialog_message)
        );

        // Same key as the delete dialog; handleDownloadConfirmResult reads it back.
        Bundle dialogBundle = new Bundle();
        dialogBundle.putStringArrayList(
                "selection_thumb_data_uniq_id_list",
                uniqIdList
        );

        // Request code 2 links this dialog to the download handlers.
        BasicDialogFragment dialog = new BasicDialogFragment.Builder()
                .setImageResId(R.drawable.ic_ybkup_img_dl)
                .setTitle(getString(R.string.dialog_backup_item_detail_dl_title))
                .setMessage(new String(messageBuilder))
                .setLinkMessage(getString(R.string.fragment_backupitem_confirm_dialog_message_link))
                .setPositiveButtonLabel(getString(R.string.dialog_backup_item_detail_dl_button))
                .setNegativeButtonLabel(getString(R.string.cancel))
                .setTargetFragment(this, 2)
                .setData(dialogBundle)
                .build();

        dialog.showDialog(getParentFragmentManager(), "multi_download");
    }

    private void reloadList() {
        // Every refresh path in this fragment goes through here to the presenter.
        presenter.reloadList();
    }

    @Override
    public void showDeletingDialog() {
        if (!isAdded()) {
            return;
        }
        // Tagged so that dismissDeletingDialog can find the dialog again by the same tag.
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(getString(R.string.deleting));
        dialog.show(getParentFragmentManager(), "tag_deleting_dialog");
    }

    @Override
    public void dismissDeletingDialog() {
        if (!isAdded()) {
            return;
        }
        ProgressDialogFragment dialog = (ProgressDialogFragment) getParentFragmentManager().findFragmentByTag(
                "tag_deleting_dialog");
        if (dialog != null) {
            // Allowing state loss lets the dialog be closed even after the host's state has been
            // saved.
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void showDeleteFailure(String errorMessage) {
        // Uses the full-failure title; showDeleteFailureDialog assigns request code 5.
        showDeleteFailureDialog(getString(R.string.fragment_backupitem_delete_failure_title),
                errorMessage);
    }

    @Override
    public void showPartialDeleteFailure(String errorMessage) {
        if (!isAdded()) {
            return;
        }
        // Uses request code 6, so closing this dialog also broadcasts a reset in
        // onFailedDeleteDismissed, which the code 5 failure dialog does not.
        BasicDialogFragment dialog = new BasicDialogFragment.Builder()
                .setImageResId(R.drawable.ic_ybkup_img_delete_caution)
                .setTitle(getString(R.string.fragment_backupitem_delete_partial_failure_title))
                .setMessage(getString(R.string.fragment_backupitem_delete_failure_message, errorMessage))
                .setLinkMessage(getString(R.string.fragment_backupitem_delete_failure_link_message))
                .setNegativeButtonLabel(getString(R.string.close))
                .setTargetFragment(this, 6)
                .build();
        dialog.showDialog(getParentFragmentManager(), "tag_delete_failure_dialog");
    }

    @Override
    public void onDeleteFailed(String errorMessage) {
        // Reloads the list before showing the failure dialog. That dialog uses the partial-failure
        // title but request code 5, so closing it only logs.
        reloadList();
        showDeleteFailureDialog(
                getString(R.string.fragment_backupitem_delete_partial_failure_title),
                errorMessage
        );
    }

    @Override
    public void onDeleteSucceeded() {
        reloadList();
        showSnackbar(getString(R.string.message_delete_success));
    }

    private void showSnackbar(String message) {
        View view = getView();
        if (view == null) {
            return;
        }
        // Anchored to the grid. The background and text colors are overridden on the snackbar's
        // own view.
        View mainView = view.findViewById(R.id.recycler_view);
        Snackbar snackbar = Snackbar.make(mainView, message, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.navy_opaque_90));
        TextView snackbarText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(Color.WHITE);

        snackbar.show();
    }

    private void showDeleteFailureDialog(String title, String errorMessage) {
        if (!isAdded()) {
            return;
        }
        BasicDialogFragment dialog = new BasicDialogFragment.Builder()
                .setImageResId(R.drawable.ic_ybkup_img_delete_caution)
                .setTitle(title)
                .setMessage(getString(R.string.fragment_backupitem_delete_failure_message, errorMessage))
                .setLinkMessage(getString(R.string.fragment_backupitem_delete_failure_link_message))
                .setNegativeButtonLabel(getString(R.string.close))
                .setTargetFragment(this, 5)
                .build();
        dialog.showDialog(getParentFragmentManager(), "tag_delete_failure_dialog");
    }

    @Override
    public boolean onDialogEvent(int requestCode, DialogResultDispatcher.DialogEvent event, Bundle bundle) {
        // Request codes map to dialogs: 2 download confirm, 3 download space error, 4 delete
        // confirm, 5 delete failure, 6 partial delete failure. Code 3 logs and then falls through
        // to return false, as unknown codes do; the other codes return true.
        switch (requestCode) {
            case 3:
                showDownloadCancelDialog();
                break;
            case 2:
                handleDownloadDialogResult(event);
                return true;
            case 4:
                handleDeleteDialogLinkResult(event);
                return true;
            case 5:
                handleFailedDeleteHelpResult(event);
                return true;
            case 6:
                handleFailedDeleteDialogResult(event);
                return true;
            default:
                break;
        }
        return false;
    }

    private void handleDownloadDialogResult(DialogResultDispatcher.DialogEvent event) {
        // The CREATE event only logs the dialog view. LINK_CLICK logs and then opens the download
        // help page in the browser.
        switch (event) {
            case CREATE:
                showSelectionHelpDialog();
                break;
            case LINK_CLICK:
                logDownloadRetryHelp();
                BrowserLauncher.open(getActivity(), "https://support.example/articles/download-help");
                break;
            default:
                break;
        }
    }

    private void logDownloadRetryHelp() {
        eventLogger.logClick("dl_r_dlg", "hlp");
    }

    private void showSelectionHelpDialog() {
        eventLogger.logView(BackupLogs.downloadDialogLog());
    }

    private void showDownloadCancelDialog() {
        eventLogger.logView(BackupLogs.quickOptionDialogLog());
    }

    private void handleDeleteDialogLinkResult(DialogResultDispatcher.DialogEvent event) {
        // Same pattern for the delete confirmation: CREATE logs the view, and LINK_CLICK logs and
        // opens the delete help page.
        switch (event) {
            case CREATE:
                eventLogger.logView(BackupLogs.deleteDialogLog());
                break;
            case LINK_CLICK:
                eventLogger.logClick("del_dlg", "hlp");
                BrowserLauncher.open(getActivity(), "https://support.example/articles/delete-help");
                break;
            default:
                break;
        }
    }

    private void handleFailedDeleteHelpResult(DialogResultDispatcher.DialogEvent event) {
        // Both failure dialogs (codes 5 and 6) log the same view and open the same help page; they
        // differ only in what their close button does.
        switch (event) {
            case CREATE:
                eventLogger.logView(BackupLogs.failedDeleteDialogLog());
                break;
            case LINK_CLICK:
                eventLogger.logClick("faildel_dlg", "hlp");
                BrowserLauncher.open(getActivity(), "https://support.example/articles/delete-failure-help");
                break;
            default:
                break;
        }
    }

    private void handleFailedDeleteDialogResult(DialogResultDispatcher.DialogEvent event) {
        switch (event) {
            case CREATE:
                eventLogger.logView(BackupLogs.failedDeleteDialogLog());
                break;
            case LINK_CLICK:
                eventLogger.logClick("faildel_dlg", "hlp");
                BrowserLauncher.open(getActivity(), "https://support.example/articles/delete-failure-help");
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onButtonClick(int requestCode, DialogResultDispatcher.ButtonType type, Bundle bundle) {
        // Button presses follow the same request-code mapping as onDialogEvent. Code 3 logs the
        // close and returns false; codes 2, 4, 5 and 6 return true.
        switch (requestCode) {
            case 3:
                logDeleteDialogClose();
                break;
            case 2:
                handleDownloadConfirmResult(type, bundle);
                return true;
            case 4:
                handleDeleteConfirmResult(type, bundle);
                return true;
            case 5:
                eventLogger.logClick("faildel_dlg", "close");
                return true;
            case 6:
                onFailedDeleteDismissed();
                return true;
            default:
                break;
        }
        return false;
    }

    private void handleDownloadConfirmResult(DialogResultDispatcher.ButtonType type, Bundle bundle) {
        switch (type) {
            case POSITIVE:
                logDownloadRetryConfirm();
                // The download starts only for a non-null, nonempty id list, and only then does
                // the screen leave selection mode. Otherwise the selection stays as it was.
                ArrayList<String> uniqIdList = bundle.getStringArrayList(
                        "selection_thumb_data_uniq_id_list");
                if (uniqIdList != null && !uniqIdList.isEmpty()) {
                    DownloadService.startMultiDownload(getContext(), uniqIdList);
                    adapter.setSelectionMode(false);
                }
                break;
            case NEGATIVE:
                logDownloadRetryCancel();
                break;
            default:
                break;
        }
    }

    private void logDownloadRetryConfirm() {
        eventLogger.logClick("dl_r_dlg", "dl");
    }

    private void logDownloadRetryCancel() {
        eventLogger.logClick("dl_r_dlg", "cancel");
    }

    private void handleDeleteConfirmResult(DialogResultDispatcher.ButtonType type, Bundle bundle) {
        switch (type) {
            case POSITIVE:
                eventLogger.logClick("del_dlg", "delete");
                // The ids go to the presenter only when the list is non-null and nonempty, after
                // which selection mode ends. An empty list leaves the selection untouched.
                ArrayList<String> uniqIdList = bundle.getStringArrayList(
                        "selection_thumb_data_uniq_id_list");
                if (uniqIdList != null && !uniqIdList.isEmpty()) {
                    presenter.deleteItems(uniqIdList);
                    adapter.setSelectionMode(false);
                }
                break;
            case NEGATIVE:
                eventLogger.logClick("del_dlg", "cancel");
                break;
            default:
                break;
        }
    }

    private void onFailedDeleteDismissed() {
        // After logging the close, asks the app to reset by broadcasting AppResetter's reset
        // action.
        eventLogger.logClick("faildel_dlg", "close");
        BroadcastSender sender = BroadcastSender.getInstance(getContext());
        sender.sendBroadcast(new Intent(AppResetter.ACTION_RESET));
    }

    private void logDeleteDialogClose() {
        eventLogger.logClick("dl_qo_dlg", "close");
    }

    @Override
    public void showItemStatus(GroupedDataList groupedDataList) {
        // Chooses the footer variant of the log when the list ends with a footer row; both
        // variants receive whether any items exist.
        eventLogger.logView(groupedDataList.endsWithFooter()
                ? BackupLogs.listLogWithNext(groupedDataList.hasItems())
                : BackupLogs.itemLog(groupedDataList.hasItems()));
    }

    private void showBackupNotice(boolean isMultiSelectionMode) {
        if (isMultiSelectionMode) {
            eventLogger.logView(BackupLogs.listHeaderLog());
        }
    }

    @Override
    public void onSelectionModeChanged(boolean isMultiSelectionMode) {
        // setMultiSelectionMode runs first so that the tab visibility is already updated when
        // invalidateOptionsMenu leads to onPrepareOptionsMenu, which reads that visibility.
        setMultiSelectionMode(isMultiSelectionMode);
        actionBar.setDisplayHomeAsUpEnabled(isMultiSelectionMode);
        actionBar.invalidateOptionsMenu();
        backPressCallback.setEnabled(isMultiSelectionMode);
        showBackupNotice(isMultiSelectionMode);
    }

    private void setMultiSelectionMode(boolean isMultiSelectionMode) {
        Activity activity = getActivity();
        // Returns early when the host activity does not implement the bottom-navigation visibility
        // listener, leaving the tab, buttons and title unchanged.
        if (!(activity instanceof BottomNavigationController.VisibilityListener)) {
            return;
        }
        BottomNavigationController.VisibilityListener visibilityListener =
                (BottomNavigationController.VisibilityListener) activity;
        if (isMultiSelectionMode) {
            visibilityListener.hide();
            multiSelectionTab.setVisibility(View.VISIBLE);
            showSelectionModeMessage();
        } else {
            visibilityListener.show();
            multiSelectionTab.setVisibility(View.GONE);
        }
        // Every mode change disables the tab buttons until onSelectionChanged reports a nonzero
        // selection. The title is then set from the current selection count.
        setMultiSelectionButtonsEnabled(false);
        updateTitle(isMultiSelectionMode, adapter.getSelectedItems().size());
    }

    @Override
    public void onItemChecked(ThumbData thumbData, boolean isDL) {
        // Opens the detail screen for the tapped item, passing its unique id; the boolean is
        // logged as the thumbnail flag. A result code of 1 from that screen reloads the list.
        MediaType kind = thumbData.getFileType();
        long time = thumbData.getDate();
        int position = thumbData.getPosition();

        logItemDetail(kind, time, position, isDL);

        Intent intent = new Intent(getContext(), BackupItemDetailActivity.class);
        intent.putExtra(BackupItemDetailActivity.EXTRA_UNIQ_ID, thumbData.getUniqueId());
        resultLauncher.launch(intent);
    }

    @Override
    public void onFooterClick() {
        // The footer acts as a next button: it logs the next click and reloads.
        onNextButtonClicked();
        reloadList();
    }

    @Override
    public void onPhotoPrompt() {
        // Each prompt callback only logs the no-thumbnail event, tagged with the media type.
        eventLogger.logEventWithValue("inf_no_make_thumb", "typ", "photo");
    }

    @Override
    public void onVideoPrompt() {
        eventLogger.logEventWithValue("inf_no_make_thumb", "typ", "mv");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tab_multi_selection_delete:
                logDeleteTabClick();
                showDeleteConfirmDialog();
                break;
            case R.id.tab_multi_selection_download:
                logDownloadTabClick();
                // Download checks space first. With 500 available and 600 selected, the error
                // dialog opens instead of the confirmation; equal values pass the check.
                SelectionThumbDataInfo selectionThumbDataInfo = SelectionSummaryKt.summarize(
                        adapter.getSelectedItems());

                // The storage limit reported by this client is compared directly with the
                // selection's total file size.
                long available = ClientFactory.createYahooAnalyticsClient().getStorageLimit();
                if (available < selectionThumbDataInfo.getTotalFileSize()) {
                    showDownloadErrorDialog(available, selectionThumbDataInfo);
                    break;
                }
                showDownloadConfirmDialog(selectionThumbDataInfo);
                break;
            default:
                break;
        }
    }

}
