/*
 * Lets the user choose which categories, images and/or videos, of one backup entry to restore,
 * then hands that choice to the restore screen. initContent reads the entry and parent ids from
 * the launching intent, sets up the toolbar and views, and starts a loader for the backup list.
 * The loader result is filtered, matched to the entry by unique id, and turned into one checkbox
 * row per category that has content. Checking rows keeps a running byte total that drives the
 * restore button and an over-limit warning. Pressing restore may first ask for storage permission
 * and, for this device's own backup, a confirmation dialog before RestoreActivity is launched; its
 * RESULT_OK closes this screen with RESULT_OK too.
 */
package jp.co.weltalin.android.ybackup.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenLogger;
import app.analytics.ScreenViewTracker;
import app.backup.BackupManager;
import app.core.BaseActivity;
import app.core.BaseListener;
import app.customlog.NavLogModules;
import device.DeviceInfo;
import app.dialog.ConfirmDialogFragment;
import app.dialog4.DialogResultDispatcher;
import app.factory.ClientFactory;
import app.ui.anim.FileSizeFormatter;
import text.ErrorConsumer;
import text.Mapper;
import text.SuccessConsumer;
import loader.BackupDataLoader;
import app.backup.model.BackupItem;
import app.util.Result;
import app.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.restore.status.RestoreActivity;
import jp.co.weltalin.android.ybackup.setup.requestpermission.RequestPermissionActivity;

public class RestoreCategoryActivity extends BaseActivity implements
        View.OnClickListener, ConfirmDialogFragment.ResultListener, BaseListener, DialogResultDispatcher.DialogEventListener, DialogResultDispatcher.ButtonClickListener {
    /**
     * Request code given to the notice dialog so that onDialogResult can tell its result apart
     * from others.
     */
    private static final int REQUEST_CODE_NOTICE_DIALOG = 102;
    private static final int LOADER_RESTORE = 1;
    private LinearLayout categoryContainer;
    private CheckBox videoCheckBox;
    private CheckBox imageCheckBox;
    private String metaUniqueId;
    private String parentUniqueId;
    private String deviceFolderId;
    private BackupItem selectedItem;
    /**
     * Checked state per category, index 0 for images and index 1 for videos; kept in step by the
     * checkbox listeners, saved across recreation, and used as the starting state when a row is
     * built.
     */
    private boolean[] checkedCategories = new boolean[2];
    /**
     * Storage limit read from the client in updateSizeWarning; 0 means no limit check is made.
     */
    private long storageLimit = 0;
    /**
     * Sum in bytes of the sizes of the currently checked categories, raised and lowered by the
     * checkbox listeners.
     */
    private long selectedSize = 0;
    private Button restoreButton;
    private TextView sizeOverView;
    private AnalyticsLogger analyticsLogger;
    private ScreenViewTracker screenViewTracker;
    private ScreenLogger screenLogger;
    private final ActivityResultLauncher<Intent> permissionLauncher;
    private final ActivityResultLauncher<Intent> restoreLauncher;
    private final LoaderManager.LoaderCallbacks<Result<List<BackupItem>>> loaderCallbacks;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Both launchers are registered in the constructor because registerForActivityResult has to be
     * called before the activity reaches the started state. The callbacks object is kept in a
     * field so initLoader can pass the same instance to both initLoader and restartLoader.
     */
    public RestoreCategoryActivity() {
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onPermissionResult);
        restoreLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onRestoreResult);
        loaderCallbacks = new LoaderManager.LoaderCallbacks<Result<List<BackupItem>>>() {
            @Override
            public Loader<Result<List<BackupItem>>> onCreateLoader(int id, Bundle args) {
                // Runs each time a new loader is created, including after restartLoader, so the
                // loading view comes back on every fresh load.
                showLoading();
                Bundle backupDataLoadBundle = new Bundle();
                backupDataLoadBundle.putBoolean("key_backup_data_get_invalid", false);
                backupDataLoadBundle.putBoolean("key_backup_data_use_cache", true);
                return new BackupDataLoader(getApplicationContext(), backupDataLoadBundle);
            }

            @Override
            public void onLoadFinished(Loader<Result<List<BackupItem>>> loader, Result<List<BackupItem>> dataBackupResult) {
                // The filter step runs only on a successful result; a failed result skips map and
                // onSuccess and reaches onFailure, which shows the error view.
                dataBackupResult
                        .map(new Mapper<List<BackupItem>, List<BackupItem>>() {
                            @Override
                            public List<BackupItem> apply(List<BackupItem> input) {
                                return filterDataBackup(input);
                            }
                        })
                        .onSuccess(new SuccessConsumer<List<BackupItem>>() {
                            @Override
                            public void accept(List<BackupItem> items) {
                                // Rows are added only once: if the container already has children,
                                // a later delivery of a result to this callback returns without
                                // adding a duplicate image or video row.
                                if (categoryContainer.getChildCount() > 0) {
                                    return;
                                }
                                if (items == null || items.size() == 0) {
                                    showDataLoadError();
                                    return;
                                }
                                // Picks the entry this screen was opened for; a list without it is
                                // treated as a load error.
                                BackupItem item = findMatchingItem(items);
                                if (item == null) {
                                    showDataLoadError();
                                    return;
                                }
                                selectedItem = item;
                                int imageCount = item.getPhotoCount();
                                int videoCount = item.getVideoCount();
                                // An entry with zero photos and zero videos has nothing to
                                // restore, so it also ends in the error view instead of an empty
                                // list.
                                boolean hasImages = imageCount > 0;
                                boolean hasVideos = videoCount > 0;
                                if (!hasImages && !hasVideos) {
                                    showDataLoadError();
                                    return;
                                }
                                showLoadedState();
                                categoryContainer.setVisibility(View.VISIBLE);
                                // Both rows are always built, even for a category with no items.
                                // Building them assigns imageCheckBox and videoCheckBox, which
                                // isAnyCategoryChecked and
                                // launchRestoreActivity read without a null check. Only the rows
                                // with content are added to the screen.
                                View imageCategoryView = createImageCategoryView(item);
                                View videoCategoryView = createVideoCategoryView(item);
                                if (hasImages) {
                                    categoryContainer.addView(imageCategoryView);
                                }
                                if (hasVideos) {
                                    categoryContainer.addView(videoCategoryView);
                                }
                                // Reports which of the two rows were actually shown, e.g. (true,
                                // false) for an entry with photos only.
                                logCategoryView(hasImages, hasVideos);
                            }
                        })
                        .onFailure(new ErrorConsumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                showDataLoadError();
                            }
                        });
            }

            @Override
            public void onLoaderReset(Loader<Result<List<BackupItem>>> loader) {
            }
        };
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_restore_category);
        analyticsLogger = new AnalyticsLogger(this, AnalyticsLogger.PageData.RESTORE_DEVICE_DETAIL);
        screenViewTracker = new ScreenViewTracker("download-detail");
        screenLogger = new ScreenLogger("download-detail");
        sendPageLog();

        // The intent must carry both ids: parentUniqueId is later compared with this device's
        // folder id in startRestore, and metaUniqueId selects the entry in findMatchingItem.
        Bundle extras = getIntent().getExtras();
        parentUniqueId = extras.getString("intent_key_meta_parent_unique_id");
        metaUniqueId = extras.getString("intent_key_meta_unique_id");
        deviceFolderId = BackupManager.getDeviceFolderId(this.getApplicationContext());

        Toolbar toolbar = findViewById(R.id.Toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.screen_label_restore_select);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.selector_ybkup_btn_arrow);

        categoryContainer = findViewById(R.id.layout_restore_category_choice);
        restoreButton = findViewById(R.id.button_restore_start);
        restoreButton.setOnClickListener(this);
        // Starts disabled; only updateRestoreButton enables it once at least one category is
        // checked.
        restoreButton.setEnabled(false);
        sizeOverView = findViewById(R.id.text_storage_size_over);
        sizeOverView.setVisibility(View.GONE);
        // Called last so the loader callbacks find categoryContainer, restoreButton and
        // sizeOverView already assigned.
        initLoader();
    }

    /**
     * Shared by every failure path of the load: hides the spinner and the restore button and shows
     * the error view.
     */
    private void showDataLoadError() {
        findViewById(R.id.view_category_loading).setVisibility(View.GONE);
        findViewById(R.id.view_category_dataload_error).setVisibility(View.VISIBLE);
        findViewById(R.id.button_restore_start).setVisibility(View.GONE);
    }

    private void showLoading() {
        findViewById(R.id.view_category_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.view_category_dataload_error).setVisibility(View.GONE);
        findViewById(R.id.button_restore_start).setVisibility(View.GONE);
    }

    /**
     * Runs after updateRestoreButton and can only hide the button's effect, never re-enable it.
     * Example: images 300 MB and videos 200 MB both checked give selectedSize 500 MB; with a 400
     * MB limit the warning shows the 100 MB excess and the button is disabled.
     */
    private void updateSizeWarning() {
        storageLimit = ClientFactory.createYahooAnalyticsClient().getStorageLimit();
        if (storageLimit != 0) {
            if (selectedSize > storageLimit) {
                sizeOverView.setText(getString(R.string.message_restore_size_over, FileSizeFormatter.formatSize(selectedSize - storageLimit)));
                sizeOverView.setVisibility(View.VISIBLE);
                restoreButton.setEnabled(false);
            }
        }
    }

    /**
     * Returns the first item whose unique id equals metaUniqueId, or null when none matches.
     */
    private BackupItem findMatchingItem(List<BackupItem> items) {
        for (BackupItem item : items) {
            String metaUniqId = item.getUniqueId();
            if (metaUniqueId.equals(metaUniqId)) {
                return item;
            }
        }
        return null;
    }

    private void showLoadedState() {
        findViewById(R.id.view_category_loading).setVisibility(View.GONE);
        findViewById(R.id.button_restore_start).setVisibility(View.VISIBLE);
    }

    private View createImageCategoryView(BackupItem item) {
        int count = item.getPhotoCount();
        long size = item.getPhotoSize();
        // Inflated without a parent; onLoadFinished decides whether the row is added to
        // categoryContainer.
        View imageCategoryItem = getLayoutInflater().inflate(R.layout.view_restore_category_item, null);

        TextView categoryLabel = imageCategoryItem.findViewById(R.id.text_restore_category);
        categoryLabel.setText(getText(R.string.category_image));

        imageCheckBox = imageCategoryItem.findViewById(R.id.check_restore_category);
        // The captured size is the photo total of this entry; checking adds it to selectedSize and
        // unchecking subtracts it, with the total held at 0 or above.
        imageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                logCategoryImageCheck();
                if (imageCheckBox.isChecked()) {
                    selectedSize += size;
                } else {
                    selectedSize -= size;
                    if (selectedSize < 0) {
                        selectedSize = 0;
                    }
                }
                checkedCategories[0] = imageCheckBox.isChecked();
                updateRestoreButton();
            }
        });
        // CompoundButton fires the listener only when the state changes, so restoring true adds
        // the photo size and updates the button, while false leaves selectedSize untouched.
        imageCheckBox.setChecked(checkedCategories[0]);

        TextView countLabel = imageCategoryItem.findViewById(R.id.text_restore_category_count);
        countLabel.setText(getString(R.string.message_simple_image_count_format, count));

        TextView sizeLabel = imageCategoryItem.findViewById(R.id.text_restore_category_size);
        sizeLabel.setText(FileSizeFormatter.formatSize(size));

        // Tapping anywhere on the row toggles the checkbox, which goes through the same listener
        // as a direct tap.
        imageCategoryItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageCheckBox.setChecked(!imageCheckBox.isChecked());
            }
        });

        return imageCategoryItem;
    }

    private View createVideoCategoryView(BackupItem item) {
        int count = item.getVideoCount();
        long size = item.getVideoSize();

        View videoCategoryItem = getLayoutInflater().inflate(R.layout.view_restore_category_item, null);

        TextView categoryLabel = videoCategoryItem.findViewById(R.id.text_restore_category);
        categoryLabel.setText(getText(R.string.category_video));

        videoCheckBox = videoCategoryItem.findViewById(R.id.check_restore_category);
        // Same bookkeeping as the image row, using the video total and slot 1 of
        // checkedCategories.
        videoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                logCategoryVideoCheck();
                if (videoCheckBox.isChecked()) {
                    selectedSize += size;
                } else {
                    selectedSize -= size;
                    if (selectedSize < 0) {
                        selectedSize = 0;
                    }
                }
                checkedCategories[1] = videoCheckBox.isChecked();
                updateRestoreButton();
            }
        });
        // As for images, only a restored true state triggers the listener and adds the video size.
        videoCheckBox.setChecked(checkedCategories[1]);

        TextView countLabel = videoCategoryItem.findViewById(R.id.text_restore_category_count);
        countLabel.setText(getString(R.string.message_simple_video_count_format, count));

        TextView sizeLabel = videoCategoryItem.findViewById(R.id.text_restore_category_size);
        sizeLabel.setText(FileSizeFormatter.formatSize(size));

        videoCategoryItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoCheckBox.setChecked(!videoCheckBox.isChecked());
            }
        });

        return videoCategoryItem;
    }

    /**
     * Any result other than RESULT_OK leaves the user on this screen; RESULT_OK re-enters
     * startRestore, which checks access again before going on.
     */
    private void onPermissionResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            startRestore();
        }
    }

    /**
     * Only a successful restore closes this screen and passes RESULT_OK back to the caller; any
     * other result keeps the current selection on screen.
     */
    private void onRestoreResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Order of checks: storage access first (only when isAnyCategoryChecked is true), then the
     * notice dialog when the backup's parent folder is this device's own folder, and only then the
     * restore screen. The dialog path continues in onDialogResult rather than here.
     */
    private void startRestore() {
        DeviceInfo deviceInfo = ClientFactory.createFidoClient(getApplicationContext());
        if (isAnyCategoryChecked() && (!deviceInfo.isAccessGranted())) {
            Intent starter = RequestPermissionActivity.createIntent(this, false, deviceInfo.getStoragePermissions());
            permissionLauncher.launch(starter);
        } else {
            // A backup made by this device itself is restored only after the user confirms the
            // notice dialog.
            if (parentUniqueId.equals(deviceFolderId)) {
                ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
                builder.title(this.getString(R.string.dialog_restore_notice_title));
                builder.message(this.getString(R.string.dialog_notice_message_this_device_backup_data));
                builder.positiveButton(getString(R.string.ok));
                builder.negativeButton(getString(R.string.cancel));
                builder.setTargetFragment(null, REQUEST_CODE_NOTICE_DIALOG);
                final ConfirmDialogFragment dialog = builder.build();
                dialog.show(getSupportFragmentManager(), "notice_dialog");
                logNoticeDialog();
            } else {
                launchRestoreActivity();
            }
        }
    }

    private List<BackupItem> filterDataBackup(List<BackupItem> list) {
        // Drops the first "データバックアップ" entry from the list.
        if (list == null || list.size() == 0) {
            return list;
        }
        // The break after remove also stops the loop from advancing over a list that was just
        // changed under its iterator.
        for (BackupItem item : list) {
            if (TextUtils.equals("データバックアップ", item.getDeviceName())) {
                list.remove(item);
                break;
            }
        }
        return list;
    }

    /**
     * On storage that is not legacy external storage this returns false, so startRestore never
     * requests permission there and goes straight to the dialog or restore step.
     */
    private boolean isAnyCategoryChecked() {
        if (!StorageUtils.isLegacyExternalStorage()) {
            return false;
        }
        return (imageCheckBox.isChecked() || videoCheckBox.isChecked());
    }


    /**
     * Builds the extras for RestoreActivity. With both boxes checked, data_types is {"image",
     * "video"}; the counts and sizes sent are the full totals of the entry whichever categories
     * are checked.
     */
    private void launchRestoreActivity() {
        List<String> checkedList = new ArrayList<String>();
        if (imageCheckBox.isChecked()) {
            checkedList.add("image");
        }
        if (videoCheckBox.isChecked()) {
            checkedList.add("video");
        }
        Bundle data = new Bundle();
        data.putString("meta_uniq_id", metaUniqueId);
        data.putString("parent_uniq_id", parentUniqueId);
        data.putStringArray("data_types", checkedList.toArray(new String[0]));
        data.putInt("video_count", selectedItem.getVideoCount());
        data.putInt("image_count", selectedItem.getPhotoCount());
        data.putLong("image_size", selectedItem.getPhotoSize());
        data.putLong("video_size", selectedItem.getVideoSize());
        Intent launchRestore = new Intent(RestoreCategoryActivity.this, RestoreActivity.class);
        launchRestore.putExtras(data);
        restoreLauncher.launch(launchRestore);
    }

    /**
     * A loader that already exists under LOADER_RESTORE is restarted so a new load with fresh
     * callbacks runs; otherwise a first one is created.
     */
    private void initLoader() {
        if (getSupportLoaderManager().getLoader(LOADER_RESTORE) == null) {
            getSupportLoaderManager().initLoader(LOADER_RESTORE, null, loaderCallbacks);
        } else {
            getSupportLoaderManager().restartLoader(LOADER_RESTORE, null, loaderCallbacks);
        }
    }

    private void updateRestoreButton() {
        // videoCheckBox may still be null here: when a saved true state is applied to the image
        // row, its listener runs before the video row has been built. The image row is always
        // built first, so imageCheckBox is assigned by then.
        if (imageCheckBox.isChecked() || (videoCheckBox != null && videoCheckBox.isChecked())) {
            // The warning is hidden on every change and shown again by updateSizeWarning only if
            // the new total is over the limit.
            sizeOverView.setVisibility(View.GONE);
            restoreButton.setEnabled(true);
        } else {
            sizeOverView.setVisibility(View.GONE);
            restoreButton.setEnabled(false);
        }
        updateSizeWarning();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the checked states with the saved ones; rows built after this start from them
        // through setChecked.
        checkedCategories = savedInstanceState.getBooleanArray("key_restore_checked_position");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the two-slot image/video array under the key read back in onRestoreInstanceState.
        outState.putBooleanArray("key_restore_checked_position", checkedCategories);
    }

    @Override
    public void onClick(View v) {
        // Only the restore button is registered with this listener; the restore flow starts before
        // the click is logged.
        if (v.getId() == R.id.button_restore_start) {
            startRestore();
            logRestoreButton();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen without a result; the item is still passed on
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            logBackNav();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDialogResult(int requestCode, int result) {
        // Only the notice dialog from startRestore is acted on: OK launches the restore, cancel is
        // logged, and any other result is ignored.
        if (requestCode == REQUEST_CODE_NOTICE_DIALOG) {
            if (result == RESULT_OK) {
                logRtDubOk();
                launchRestoreActivity();
            } else if (result == RESULT_CANCELED) {
                logRtDubCancel();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void logBackNav() {
        analyticsLogger.logClick("nav", "back");
    }

    public void logRtDubCancel() {
        analyticsLogger.logClick("rt_dub_dlg", "cancel");
    }

    public void logRtDubOk() {
        analyticsLogger.logClick("rt_dub_dlg", "ok");
    }

    public void logCategoryImageCheck() {
        analyticsLogger.logClick("category", "pctr");
    }

    public void logNoticeDialog() {
        analyticsLogger.logViewModule(NavLogModules.rtDubDialogModule());
    }

    public void logRestoreButton() {
        analyticsLogger.logClick("rstr", "btn");
    }

    public void logCategoryVideoCheck() {
        analyticsLogger.logClick("category", "mv");
    }

    /**
     * Passes which category rows were added so the logged view list matches what the user sees.
     */
    public void logCategoryView(boolean imageShow, boolean videoShow) {
        analyticsLogger.logView(NavLogModules.buildLogList(imageShow, videoShow));
    }

    @Override
    public void sendPageLog() {
        analyticsLogger.generateEICookie();
        analyticsLogger.logViewWithStatus();
        screenViewTracker.sendScreenView();
        screenLogger.trackScreen();
    }

    @Override
    public boolean onDialogEvent(int requestCode, DialogResultDispatcher.DialogEvent event, Bundle bundle) {
        return false;
    }

    @Override
    public boolean onButtonClick(int requestCode, DialogResultDispatcher.ButtonType buttonType, Bundle data) {
        return false;
    }
}
