/*
 * Screen that lists backed-up devices, lets the user check rows, and deletes the checked devices'
 * backup data after confirmation. The first load goes through backupDataLoader with the reload
 * callback; refresh, retry and a stale cache use the full load callback. Each callback swaps
 * backupItems into the adapter and rebuilds selectedItems from the list's checked positions.
 * Pressing delete builds a message from selectedItems and shows DeleteConfirmDialog, whose OK
 * reaches onDialogResult, which hands selectedItems to deleteTask. A successful delete, or closing
 * the failure dialog, ends in reloadAfterDelete, which clears the selection before reloading.
 */
package jp.co.weltalin.android.ybackup.delete;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenViewTracker;

import app.backup.BackupManager;
import app.backup.BackupStatusPreferences;

import app.backup.model.BackupItem;

import app.backup2.GlobalConfig;

import app.backup5.BackupListTask;
import app.backup5.MapConvertTask;

import app.core.BaseActivity;
import app.core.BaseListener;
import app.core.ComponentFactory;

import app.dialog.ConfirmDialogFragment;
import app.dialog4.BasicDialogFragment;
import app.dialog4.DialogResultDispatcher;

import app.executor.UseCase;
import app.executor.UseCaseRunner;

import app.storage.adapter.StorageListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.data.boxobject.BoxObjectException;

public class DeleteBackupDataActivity extends BaseActivity
        implements View.OnClickListener, ConfirmDialogFragment.ResultListener, SwipeRefreshLayout.OnRefreshListener, BaseListener, DialogResultDispatcher.ButtonClickListener {

    private static final String TAG = DeleteBackupDataActivity.class.getSimpleName();

    /**
     * Request code given to the confirm dialog through setTargetFragment and checked in
     * onDialogResult; the error dialog uses 1 instead, checked in onButtonClick.
     */
    private static final int REQ_DELETE = 101;

    private ListView deviceListView;
    private Button deleteButton;
    private StorageListAdapter deviceAdapter;
    private SwipeRefreshLayout refreshLayout;
    private AnalyticsLogger customLogger;
    private ScreenViewTracker settingsLogger;
    /**
     * Items backing the adapter; replaced rather than mutated whenever a load returns, and indexed
     * in step with the list's rows after any header views.
     */
    private List<BackupItem> backupItems = new ArrayList<>();
    /**
     * Parent unique id to device name for the checked rows, rebuilt from scratch by
     * updateDeleteButtonState. Two devices of the same name stay two entries.
     */
    private HashMap<String, String> selectedItems = new HashMap<>();
    /**
     * Fetches the device list; the second execute argument is false on the first load and after a
     * delete, and true for refresh, retry and forced reloads.
     */
    private BackupListTask backupDataLoader;
    /**
     * Runs the delete for a map of parent unique id to device name and reports back through
     * createDeleteCallback.
     */
    private MapConvertTask deleteTask;
    private View loadingView;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_delete_backup_data);
        setupToolbar();
        customLogger = new AnalyticsLogger(this, AnalyticsLogger.PageData.BACKUP_DATA_DELETE);
        settingsLogger = new ScreenViewTracker("setting-datadelete");
        loadingView = findViewById(R.id.view_loading);
        loadingView.setVisibility(View.GONE);
        deleteButton = (Button)findViewById(R.id.btn_delete_storage);
        deleteButton.setOnClickListener(this);
        // Stays disabled until updateDeleteButtonState finds at least one checked row.
        deleteButton.setEnabled(false);
        deleteButton.setText(getString(R.string.activity_delete_data_btn_title));

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(
                // ProgressBarの色指定4種
                R.color.primary_link,
                R.color.primary_dark,
                R.color.primary_standard,
                R.color.primary_light);
        refreshLayout.setOnRefreshListener(this);

        findViewById(R.id.btn_network_error_retry).setOnClickListener(this);
        findViewById(R.id.btn_no_data_error_reload).setOnClickListener(this);

        deviceListView = (ListView)findViewById(R.id.listview_device);
        deviceAdapter = new StorageListAdapter(
                this, backupItems, BackupManager.getDeviceFolderId(this));
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is logged 1-based, matching the chkbx links built in
                // DeleteCustomLog.selectedItemsLog.
                customLogger.logClickWithPos("atcl", "chkbx", String.valueOf(position + 1));
                // The list toggles the row's check itself; this only re-reads the checked
                // positions into selectedItems and the button state.
                updateDeleteButtonState();
            }
        });
        backupDataLoader = new BackupListTask(UseCaseRunner.getInstance(), ComponentFactory.createMediaInfoReader(getApplicationContext()));
        deleteTask = new MapConvertTask(UseCaseRunner.getInstance(), ComponentFactory.createMediaInfoReader(getApplicationContext()));
        // Runs on the still-empty list, so selectedItems starts empty and the button stays
        // disabled until data arrives.
        updateDeleteButtonState();
        // The first load uses the reload callback with false, so a null result falls through to a
        // full load instead of the empty view.
        backupDataLoader.execute(createReloadCallback(false), false);
        sendPageLog();
    }

    @Override
    public void sendPageLog() {
        customLogger.generateEICookie();
        customLogger.logViewWithStatus();
        settingsLogger.sendScreenView();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.btn_delete_storage:
                customLogger.logClick("delete", "btn");
                // While a refresh is running, backupItems may be swapped under the selection, so
                // the dialog is refused and a toast is shown instead.
                if(refreshLayout.isRefreshing()){
                    Toast.makeText(this, getString(R.string.message_data_updating), Toast.LENGTH_SHORT).show();
                    return;
                }
                // For example, three checked devices give the first device's name string followed
                // by the other-count string with 2.
                String deviceName = buildDeleteMessage(new StringBuilder()).toString();
                showDeleteDialog(getString(R.string.message_backup_data_delete, deviceName));
                break;
            case R.id.btn_network_error_retry:
            case R.id.btn_no_data_error_reload:
                // Both error views share one path: show the loading view, then run a full load
                // whose callback picks the next view.
                showLoadingView();
                backupDataLoader.execute(createLoadCallback(), true);
                break;
        }
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode) {
        // Only the confirm dialog's delete button reports RESULT_OK; its cancel button just
        // dismisses it.
        if (requestCode == REQ_DELETE && resultCode == Activity.RESULT_OK) {
            loadingView.setVisibility(View.VISIBLE);
            // The delete callback reads selectedItems.size() again for its messages, so the
            // selection should stay as it is until the result arrives.
            deleteTask.execute(createDeleteCallback(), selectedItems);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Checked rows come back with the restored view state, so selectedItems and the button are
        // rebuilt from them here.
        updateDeleteButtonState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The up arrow closes the screen; the result is RESULT_OK only if a delete succeeded
            // earlier.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // A swipe refresh always does a full load; the load callback clears the spinner on both
        // result and error.
        backupDataLoader.execute(createLoadCallback(), true);
    }

    @Override
    public boolean onButtonClick(int requestCode, DialogResultDispatcher.ButtonType buttonType, Bundle extras) {
        // 1 is the request code of showDeleteErrorDialog, so closing the failure dialog reloads
        // the list; other codes are left unhandled.
        if (requestCode == 1) {
            reloadAfterDelete();
            return true;
        }
        return false;
    }

    private UseCase.Callback<List<BackupItem>> createLoadCallback() {
        return new UseCase.Callback<List<BackupItem>>() {
            @Override
            public void onResult(List<BackupItem> result) {
                refreshLayout.setRefreshing(false);
                // An empty list shows the no-data view; otherwise the list and its footer are
                // shown.
                if (result.size() == 0) {
                    showNoDataView();
                } else {
                    showListView();
                }
                backupItems = result;
                deviceAdapter.setItems(backupItems);
                deviceAdapter.notifyDataSetChanged();
                // Must follow the adapter swap so that selectedItems is rebuilt against the new
                // rows.
                updateDeleteButtonState();
                // Logs one chkbx link per row, then the delete button module.
                sendSelectedLog(backupItems.size());
                sendDeleteLog();
            }

            @Override
            public void onError(Throwable throwable) {
                refreshLayout.setRefreshing(false);
                if (throwable instanceof PSApiClientException) {
                    PSApiClientException pe = (PSApiClientException)throwable;
                    int errorCode = pe.getErrorCode();
                    // Codes 99, 3 and 5 show the network error view with its retry button; every
                    // other code, like any other throwable, shows the load error view.
                    switch (errorCode) {
                        case 99:
                        case 3:
                        case 5:
                            showNetworkErrorView();
                            break;
                        default:
                            showLoadErrorView();
                            break;
                    }
                } else if (throwable instanceof BoxObjectException) {
                    showLoadErrorView();
                } else {
                    showLoadErrorView();
                }
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private UseCase.Callback<HashMap<String, String>> createDeleteCallback() {
        return new UseCase.Callback<HashMap<String, String>>() {
            @Override
            public void onResult(HashMap<String, String> result) {
                loadingView.setVisibility(View.GONE);
                // A non-empty result counts as failure and its size goes into the failure message;
                // an empty one counts as full success, reported with the number of selected
                // devices.
                if (result.size() >0) {
                    String message = getString(R.string.message_data_delete_failed, result.size());
                    showDeleteErrorDialog(message);
                } else {
                    String message = getString(R.string.message_data_delete_success, selectedItems.size());
                    // RESULT_OK tells the caller that data was deleted, and it stays set even if
                    // later deletes on this screen fail.
                    setResult(Activity.RESULT_OK);
                    Toast.makeText(DeleteBackupDataActivity.this, message, Toast.LENGTH_SHORT).show();
                    // Success reloads at once; the failure path reloads only when its dialog is
                    // closed, through onButtonClick.
                    reloadAfterDelete();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                loadingView.setVisibility(View.GONE);
                // On an outright error the whole selection is reported as failed.
                showDeleteErrorDialog(getString(R.string.message_data_delete_failed, selectedItems.size()));
            }

            @Override
            public void onComplete() {
            }
        };
    }


    private UseCase.Callback<List<BackupItem>> createReloadCallback(final boolean initialLoad) {
        return new UseCase.Callback<List<BackupItem>>() {
            @Override
            public void onResult(List<BackupItem> result) {
                GlobalConfig globalConfig = GlobalConfig.peekInstance();
                BackupStatusPreferences preferences = new BackupStatusPreferences(DeleteBackupDataActivity.this);
                // If the cache update time is older than the time stored in
                // BackupStatusPreferences, this result is discarded and a full load replaces it.
                if (globalConfig.getCacheUpdateTime() < preferences.getPreviousTime()) {
                    backupDataLoader.execute(createLoadCallback(), true);
                } else {
                    // A null result with initialLoad true, as after a delete, shows an empty list;
                    // with false, as on first open, it falls back to a full load.
                    if (result == null) {
                        if (initialLoad) {
                            showNoDataView();
                            backupItems = new ArrayList<>();
                            deviceAdapter.setItems(backupItems);
                            deviceAdapter.notifyDataSetChanged();
                            updateDeleteButtonState();
                        } else {
                            backupDataLoader.execute(createLoadCallback(), true);
                        }
                    } else {
                        // Unlike the load callback, this sends no logs and leaves the refresh
                        // spinner alone.
                        backupItems = result;
                        deviceAdapter.setItems(backupItems);
                        deviceAdapter.notifyDataSetChanged();
                        if (backupItems.size() > 0) {
                            showListView();
                        } else {
                            showNoDataView();
                        }
                        updateDeleteButtonState();
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Any error, whatever its type, shows the load error view.
                showLoadErrorView();
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.Toolbar);
        TextView title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.message_backup_data_delete_title));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The action bar title is left empty because the custom toolbar_title view carries the
            // title.
            getSupportActionBar().setTitle("");
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.selector_ybkup_btn_arrow);
        }
    }

    /**
     * 削除メッセージの作成
     *
     * 選択デバイスが1件ならデバイス名のみ
     * それ以外の場合はデバイス名+ほかn件
     */
    private StringBuilder buildDeleteMessage(StringBuilder builder) {
        // The name comes from getFirstSelectedDeviceName, which yields "-" when nothing is
        // selected.
        builder.append(getString(R.string.message_backup_data_delete_device_name, getFirstSelectedDeviceName(selectedItems)));
        if (selectedItems.size() > 1) {
            builder.append(getString(R.string.message_backup_data_delete_other_num, selectedItems.size() - 1));
        }
        return builder;
    }

    private void reloadAfterDelete() {
        // The selection is cleared before reloading so old checks do not point at rows that the
        // reload removes or shifts.
        clearSelection();
        updateDeleteButtonState();
        // With true, a null result from this reload shows the empty view instead of forcing
        // another load.
        backupDataLoader.execute(createReloadCallback(true), false);
    }

    private void showDeleteDialog(String msg) {
        FragmentManager manager = getSupportFragmentManager();

        // Returns if a confirm dialog is already showing, so a double tap does not stack two of
        // them.
        Fragment prev = manager.findFragmentByTag("tag_delete_backup_data_dialog");
        if (prev != null) return;

        DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog();
        Bundle arguments = new Bundle();
        arguments.putString("key_delete_backup_data_msg", msg);
        deleteConfirmDialog.setArguments(arguments);
        // Sets no target fragment, only the request code; the dialog reads it back with
        // getTargetRequestCode and reports to the activity.
        deleteConfirmDialog.setTargetFragment(null, REQ_DELETE);
        deleteConfirmDialog.show(manager, "tag_delete_backup_data_dialog");
    }

    public void sendSelectedLog(int itemCount) {
        // ログ送信
        customLogger.logView(DeleteCustomLog.selectedItemsLog(itemCount));
    }

    public void sendDeleteLog() {
        customLogger.logViewModule(DeleteCustomLog.deleteButtonLog());
    }

    public void showDeleteErrorDialog(String msg) {
        new BasicDialogFragment.Builder()
                .setImageResId(R.drawable.ic_ybkup_img_delete_caution)
                .setTitle(getString(R.string.dialog_backup_item_detail_delete_error_title))
                .setMessage(msg)
                .setNegativeButtonLabel(getString(R.string.close))
                .setTargetFragment(null, 1)
                .setCancelable(false)
                .build()
                .showDialog(getSupportFragmentManager(), TAG);
    }

    /**
     * Each show*View method sets one state view visible and hides the rest; the footer with the
     * delete button shows only together with the list.
     */
    private void showNetworkErrorView() {
        findViewById(R.id.footer).setVisibility(View.GONE);
        findViewById(R.id.listview_device).setVisibility(View.GONE);
        findViewById(R.id.view_loading).setVisibility(View.GONE);
        findViewById(R.id.view_load_error).setVisibility(View.GONE);
        findViewById(R.id.view_network_error).setVisibility(View.VISIBLE);
        findViewById(R.id.view_no_data_error).setVisibility(View.GONE);
    }
    
    private void showLoadingView() {
        findViewById(R.id.footer).setVisibility(View.GONE);
        findViewById(R.id.listview_device).setVisibility(View.GONE);
        findViewById(R.id.view_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.view_load_error).setVisibility(View.GONE);
        findViewById(R.id.view_network_error).setVisibility(View.GONE);
        findViewById(R.id.view_no_data_error).setVisibility(View.GONE);
    }

    private void showNoDataView() {
        findViewById(R.id.footer).setVisibility(View.GONE);
        findViewById(R.id.listview_device).setVisibility(View.GONE);
        findViewById(R.id.view_loading).setVisibility(View.GONE);
        findViewById(R.id.view_load_error).setVisibility(View.GONE);
        findViewById(R.id.view_network_error).setVisibility(View.GONE);
        findViewById(R.id.view_no_data_error).setVisibility(View.VISIBLE);
    }

    private void showLoadErrorView() {
        findViewById(R.id.footer).setVisibility(View.GONE);
        findViewById(R.id.listview_device).setVisibility(View.GONE);
        findViewById(R.id.view_loading).setVisibility(View.GONE);
        findViewById(R.id.view_load_error).setVisibility(View.VISIBLE);
        findViewById(R.id.view_network_error).setVisibility(View.GONE);
        findViewById(R.id.view_no_data_error).setVisibility(View.GONE);
    }

    private void showListView() {
        findViewById(R.id.footer).setVisibility(View.VISIBLE);
        findViewById(R.id.listview_device).setVisibility(View.VISIBLE);
        findViewById(R.id.view_loading).setVisibility(View.GONE);
        findViewById(R.id.view_load_error).setVisibility(View.GONE);
        findViewById(R.id.view_network_error).setVisibility(View.GONE);
        findViewById(R.id.view_no_data_error).setVisibility(View.GONE);
    }

    private void clearSelection() {
        int count = backupItems.size();
        // Unchecks every row, then empties the map; callers follow with updateDeleteButtonState to
        // refresh the button.
        for (int i = 0; i < count; i++) {
            deviceListView.setItemChecked(i, false);
        }
        selectedItems.clear();
    }

    /**
     * 選択数・選択状態に応じて削除ボタンの活性化状態を更新
     * また、ここで選択状態のデータ取得を行う
     */
    private void updateDeleteButtonState() {
        // Checked positions are ListView positions, which count header views, hence the offset
        // when mapping row i of backupItems.
        SparseBooleanArray checkedItems = deviceListView.getCheckedItemPositions();
        int itemCount = backupItems.size();
        selectedItems.clear();
        for (int i = 0; i < itemCount; i++) {
            if (checkedItems.get(i + deviceListView.getHeaderViewsCount())) {
                // Keyed by parent unique id, so two rows with the same id collapse into one entry
                // and the selected count drops.
                selectedItems.put(backupItems.get(i).getParentUniqueId(), backupItems.get(i).getDeviceName());
            }
        }

        // The button is enabled only when at least one device is selected.
        boolean enable = !(selectedItems.size() <= 0);
        deleteButton.setEnabled(enable);
    }

    /**
     * 最初に手に入った一件のデバイス名（値）を取得する
     */
    private String getFirstSelectedDeviceName(HashMap<String, String> items) {
        // Otherwise returns the value of whichever entry the HashMap iteration yields first, so
        // with several selections which device gets named is not fixed.
        if (items.size() == 0) return "-";
        for (Map.Entry<String, String> item : selectedItems.entrySet()) {
            return item.getValue();
        }
        return "-";
    }
}
