/*
 * Lists the devices that have backed-up files so the user can pick one to restore from.
 * initContent sets up the loggers, list, adapter and toolbar, then starts loader 1. The loader
 * callbacks switch between three views (list, spinner and error), keeping exactly one of them
 * visible. A successful load drops one device entry with a fixed name, keeps only devices with
 * media or address data, passes them to the adapter and logs the count. Tapping a row opens
 * RestoreCategoryActivity for a result, and a RESULT_OK result closes this screen too.
 */
package jp.co.weltalin.android.ybackup.restore.devicelist;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenViewTracker;
import app.backup.BackupManager;
import app.core.BaseActivity;
import app.core.BaseListener;
import loader.BackupDataLoader;
import app.backup.model.BackupItem;
import app.storage.adapter.RestoreMediaDeviceListAdapter;
import app.util.Result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.ui.activities.RestoreCategoryActivity;

import text.ErrorConsumer;
import text.Mapper;
import text.SuccessConsumer;

/**
 * Activity to list devices that have backed-up files.
 *
 * <p>Display device list on page.
 */
public class RestoreMediaDeviceListActivity extends BaseActivity
    implements AdapterView.OnItemClickListener, BaseListener {
  /**
   * Created in initContent and used for the view, click and page logs, so these logging methods
   * depend on initContent having run.
   */
  private AnalyticsLogger pageLogger;
  /**
   * Sends the "download-devicelist" screen view from sendPageLog.
   */
  private ScreenViewTracker downloadLogger;
  private RestoreMediaDeviceListAdapter adapter;
  private ListView listView;

  /** devices loaded from the backup data */
  private List<BackupItem> devices = new ArrayList<>();

  /**
   * Registered in a field initializer so the launcher exists before the activity starts, as the
   * Activity Result API requires.
   */
  private final ActivityResultLauncher<Intent> resultLauncher =
      registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(), result -> onRestoreResult(result));

  /**
   * The count passed in is the filtered count, so it matches the links in the payload that
   * DeviceListLogHelper builds.
   */
  public void logDeviceCount(int count) {
    pageLogger.logView(DeviceListLogHelper.buildDeviceListLog(count));
  }

  private void showDataLoadError() {
    findViewById(R.id.listview_restore_media_device).setVisibility(View.GONE);
    findViewById(R.id.view_loading).setVisibility(View.GONE);
    findViewById(R.id.view_dataload_error).setVisibility(View.VISIBLE);
  }

  /**
   * Only RESULT_OK closes this list, and any other result leaves it showing for another choice.
   */
  private void onRestoreResult(ActivityResult result) {
    int resultCode = result.getResultCode();
    if (resultCode == RESULT_OK) {
      finish();
    }
  }

  /**
   * Changes the given list in place and returns that same list; a null or empty list comes back
   * unchanged.
   */
  private List<BackupItem> removeDataBackupItem(List<BackupItem> backupItems) {
    if (backupItems == null || backupItems.size() == 0) {
      return backupItems;
    }

    // drop the first entry named "data backup"
    Iterator<BackupItem> iterator = backupItems.iterator();
    while (iterator.hasNext()) {
      BackupItem backupItem = iterator.next();
      String deviceName = backupItem.getDeviceName();
      // TextUtils.equals accepts a null device name and returns false for it.
      if (TextUtils.equals("\u30c7\u30fc\u30bf\u30d0\u30c3\u30af\u30a2\u30c3\u30d7", deviceName)) {
        // The list is changed directly rather than through the iterator, so the break is required:
        // calling next() after this remove would throw ConcurrentModificationException. It also
        // means only the first matching entry is removed.
        backupItems.remove(backupItem);
        break;
      }
    }

    return backupItems;
  }

  /** show list after loading, hide spinner and error view */
  private void showDeviceList() {
    findViewById(R.id.listview_restore_media_device).setVisibility(View.VISIBLE);
    findViewById(R.id.view_loading).setVisibility(View.GONE);
    findViewById(R.id.view_dataload_error).setVisibility(View.GONE);
  }

  private final LoaderManager.LoaderCallbacks<Result<List<BackupItem>>> loaderCallbacks =
      new LoaderManager.LoaderCallbacks<Result<List<BackupItem>>>() {

        @Override
        public Loader<Result<List<BackupItem>>> onCreateLoader(int arg0, Bundle arg1) {
          // Shows the spinner as the loader is created, and asks the loader to use its cache and
          // not to fetch invalid data.
          showLoading();
          Bundle extra = new Bundle();
          extra.putBoolean("key_backup_data_get_invalid", false);
          extra.putBoolean("key_backup_data_use_cache", true);
          return new BackupDataLoader(getApplicationContext(), extra);
        }

        @Override
        public void onLoadFinished(
            Loader<Result<List<BackupItem>>> arg0, Result<List<BackupItem>> result) {

          // The map step runs removeDataBackupItem on a successful value before onSuccess sees it;
          // a failure skips straight to onFailure.
          result
              .map(
                  new Mapper<List<BackupItem>, List<BackupItem>>() {
                    @Override
                    public List<BackupItem> apply(List<BackupItem> backupItems) {
                      return removeDataBackupItem(backupItems);
                    }
                  })
              .onSuccess(
                  new SuccessConsumer<List<BackupItem>>() {

                    @Override
                    public void accept(List<BackupItem> backupItems) {
                      // An empty list after the removal, for example when the only device was the
                      // dropped entry, shows the error view. A list whose devices are all empty
                      // still shows an empty list and logs a count of 0.
                      if (backupItems != null && backupItems.size() != 0) {
                        // if fetched items are available
                        devices = backupItems;

                        showDeviceList();

                        // remove items with no backup
                        List<BackupItem> notEmptyItems = new ArrayList<>();
                        for (int i = 0; i < devices.size(); i++) {
                          BackupItem item = devices.get(i);
                          // For example, a device with 0 photos, 0 videos and 2 addresses is kept,
                          // while one with all counts at 0 is left out.
                          if (item.getPhotoCount() + item.getVideoCount() > 0 || item.getAddressCount() > 0) {
                            notEmptyItems.add(item);
                          }
                        }

                        // notify data change
                        adapter.setItems(notEmptyItems);
                        adapter.notifyDataSetChanged();
                        logDeviceCount(notEmptyItems.size());
                      } else {
                        showDataLoadError();
                      }
                    }
                  })
              .onFailure(
                  new ErrorConsumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) {
                      showDataLoadError();
                    }
                  });
        }

        // Nothing is released on reset, because the adapter keeps its own list.
        @Override
        public void onLoaderReset(Loader<Result<List<BackupItem>>> arg0) {}
      };

  private void loadDevices() {
    // The first call creates loader 1, and any later call restarts it so the device list is
    // fetched again rather than reused.
    if (getSupportLoaderManager().getLoader(1) == null) {
      getSupportLoaderManager().initLoader(1, null, loaderCallbacks);
    } else {
      getSupportLoaderManager().restartLoader(1, null, loaderCallbacks);
    }
  }

  private void showLoading() {
    findViewById(R.id.listview_restore_media_device).setVisibility(View.GONE);
    findViewById(R.id.view_loading).setVisibility(View.VISIBLE);
    findViewById(R.id.view_dataload_error).setVisibility(View.GONE);
  }

  @Override
  protected void initContent(Bundle instance) {
    setContentView(R.layout.activity_restore_media_device_list);
    pageLogger =
        new AnalyticsLogger(RestoreMediaDeviceListActivity.this, AnalyticsLogger.PageData.RESTORE_DEVICE_LIST);
    downloadLogger = new ScreenViewTracker("download-devicelist");
    // Runs after pageLogger and downloadLogger are built, because sendPageLog uses both of them.
    sendPageLog();

    //set list view elements
    listView = (ListView) findViewById(R.id.listview_restore_media_device);
    listView.setOnItemClickListener(this);
    // The adapter receives the device folder id from BackupManager when it is created.
    adapter = new RestoreMediaDeviceListAdapter(this, BackupManager.getDeviceFolderId(this));
    listView.setAdapter(adapter);

    // Set ActionBar
    Toolbar toolBar = findViewById(R.id.Toolbar);
    setSupportActionBar(toolBar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.selector_ybkup_btn_arrow);
    getSupportActionBar().setTitle("");
    // Set toolbar title
    TextView toolId = toolBar.findViewById(R.id.toolbar_title);
    toolId.setText(getString(R.string.screen_label_restore_select));

    // This view state lasts only until onCreateLoader switches to the spinner.
    showDeviceList();

    // Load device list
    loadDevices();
  }

  public void logBackClick() {
    this.pageLogger.logClick("nav", "back");
  }

  /**
   * Logging click on the restore device at the given position.
   * @param pos should be 0 based
   */
  public void logDeviceClick(int pos) {
    // Converts the 0-based position to the 1-based link number used in buildDeviceListLog, so
    // position 0 is logged as "1".
    this.pageLogger.logClickWithPos("rstrlst", "lnk", String.valueOf(pos + 1));
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // gather listview position
    position = position - listView.getHeaderViewsCount();
    if (position < 0) {
      return;
    }
    // load clicked category data
    BackupItem restoreItem = adapter.getItem(position);
    Intent intent = new Intent(getApplicationContext(), RestoreCategoryActivity.class);
    // RestoreCategoryActivity receives both the device's unique id and its parent unique id.
    intent.putExtra("intent_key_meta_unique_id", restoreItem.getUniqueId());
    intent.putExtra(
        "intent_key_meta_parent_unique_id", restoreItem.getParentUniqueId());
    logDeviceClick(position);
    // Show next restore category screen
    resultLauncher.launch(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home logs the back click and finishes the activity, then still passes the item to the
    // superclass.
    switch (item.getItemId()) {
      case android.R.id.home:
        logBackClick();
        finish();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void sendPageLog() {
    pageLogger.generateEICookie();
    pageLogger.logViewWithStatus();
    downloadLogger.sendScreenView();
  }
}
