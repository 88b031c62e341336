/*
 * Shows the restore top screen, with an address category and a media category, and decides which
 * of four states to show: categories, loading, no data or load error. All data comes through
 * loader id 1, which is shared by two callback sets. The cache set runs first, when the activity
 * is created or when the restore service broadcasts, and hands loader 1 to the live set when the
 * cache is stale, null or fails. Pull-to-refresh and the retry and reload buttons go straight to
 * the live set. Each successful list has its data-backup device entry removed before summed counts
 * decide which category layouts appear, and screen views, visibility and clicks are sent to
 * analytics.
 */
package restore.top;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.BaseListener;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenLogger;
import app.analytics.ScreenViewTracker;

import app.util.Result;
import app.util.ToolbarHolder;

import text.ErrorConsumer;
import text.Mapper;
import text.SuccessConsumer;

import app.backup.BackupStatusPreferences;
import app.backup.model.BackupItem;
import app.backup2.GlobalConfig;

import loader.BackupDataLoader;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.restore.devicelist.RestoreMediaDeviceListActivity;
import jp.co.weltalin.android.ybackup.restore.status.RestoreService;
import jp.co.weltalin.android.ybackup.restore.vcf.RestoreSelectVcfActivity;

/**
 * ダウンロードのトップ画面のフラグメント
 */

public class RestoreTopFragment extends Fragment implements OnClickListener, SwipeRefreshLayout.OnRefreshListener, BaseListener {

    private RelativeLayout vcfCategoryLayout;
    private RelativeLayout mediaCategoryLayout;
    private Button reloadButton;
    private Button retryButton;
    private SwipeRefreshLayout refreshLayout;
    private ScreenViewTracker downloadTopLogger;
    private ScreenLogger downloadLogger;

    /**
     * Holds the last non-null list from a successful load. It starts empty, so the size checks in
     * the live callbacks mean "nothing loaded yet" until a load succeeds, and a later live failure
     * can fall back to categories that were already shown.
     */
    private List<BackupItem> restoreItems = new ArrayList<>();
    private AnalyticsLogger pageTracker;

    //Local broadcast receiver that reloads the data when the restore service broadcasts
    private BroadcastReceiver loadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes back through the cache callbacks, which may still hand off to the live load if
            // the cache turns out stale.
            restartLoader();
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first call creates loader 1 with the cache callbacks. When the view is recreated and
        // the loader manager still holds loader 1, it is restarted instead, so the cache callbacks
        // replace whichever set it last used.
        restartLoader();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        // Taps are ignored while a swipe refresh runs, because that refresh already holds loader 1
        // with the live callbacks.
        if (refreshLayout.isRefreshing()) {
            return;
        }

        switch (view.getId()) {
            case R.id.btn_loaderror_retry:
            case R.id.btn_no_data_error_reload:
                getLoaderManager().restartLoader(1, null, liveLoaderCallbacks);
                // The live onCreateLoader does not switch to the loading view the way the cache
                // one does, so it is shown here by hand.
                showLoading(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTracker = new AnalyticsLogger(getContext(), AnalyticsLogger.PageData.RESTORE_TOP);
        downloadTopLogger = new ScreenViewTracker("download-top");
        downloadLogger = new ScreenLogger("download-top");
        // Runs once per fragment creation, not once per view creation, and only after all three
        // loggers above are assigned.
        sendPageLog();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.restore_top, container, false);

        // Registered here and unregistered in onDestroyView, so broadcasts trigger reloads only
        // while this view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loadFinishedReceiver, RestoreService.createUpdateCacheTableFilter());

        vcfCategoryLayout = (RelativeLayout) rootView.findViewById(R.id.view_restore_top_vcf_category_layout);
        bindVcfCategory();
        mediaCategoryLayout = (RelativeLayout) rootView.findViewById(R.id.view_restore_top_media_category_layout);
        bindMediaCategory();

        retryButton = (Button) rootView.findViewById(R.id.btn_loaderror_retry);
        reloadButton = (Button) rootView.findViewById(R.id.btn_no_data_error_reload);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.primary_link, R.color.primary_dark,
                R.color.primary_standard, R.color.primary_light);
        refreshLayout.setOnRefreshListener(this);
        retryButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);

        //Toolbar
        new ToolbarHolder(rootView, R.id.toolbar_for_fragment)
                .setTitle(R.string.screen_label_restore_select)
                .build();

        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; without it, a broadcast after the view is
        // gone would still restart the loader.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loadFinishedReceiver);

    }

    @Override
    public void sendPageLog() {
        pageTracker.generateEICookie();
        pageTracker.logViewWithStatus();
        downloadTopLogger.sendScreenView();
        downloadLogger.trackScreen();
    }

    /**
     * Edits the given list in place and returns the same object. Only the first entry whose device
     * name matches is removed, and the loop exits right after the removal, because continuing a
     * for-each over an ArrayList just modified would throw ConcurrentModificationException. Null
     * or empty input is returned unchanged.
     */
    private List<BackupItem> removeDataBackupItem(List<BackupItem> items) {
        if (items != null && items.size() != 0) {
            //Remove item that has deviceName equals データバックアップ
            for(BackupItem item : items) {
                if (TextUtils.equals("データバックアップ", item.getDeviceName())) {
                    items.remove(item);
                    break;
                }
            }
        }

        return items;
    }

    private void bindMediaCategory() {
        mediaCategoryLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RestoreMediaDeviceListActivity.class);
                startActivity(intent);
                // Logged after the device list activity is started, with the media label at
                // position 0.
                trackMediaClick();
            }
        });
    }

    private void bindVcfCategory() {
        vcfCategoryLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RestoreSelectVcfActivity.class);
                startActivity(intent);
                // Logged after the VCF selection activity is started, with the address label at
                // position 0.
                trackVcfClick();
            }
        });
    }

    /**
     * Each of the four show methods makes exactly one of the category, loading, no-data and
     * load-error views visible. They find the views through the activity and return early when the
     * fragment is detached or there is no activity, since loader callbacks can arrive at such
     * times.
     */
    private void showTopCategory(Activity activity) {
        if (!isAdded() || activity == null) {
            return;
        }

        activity.findViewById(R.id.restore_top_category_layout).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.view_loading).setVisibility(View.GONE);
        activity.findViewById(R.id.view_no_data_error).setVisibility(View.GONE);
        activity.findViewById(R.id.view_dataload_error).setVisibility(View.GONE);
    }

    private void showLoading(Activity activity) {
        if (!isAdded() || activity == null) {
            return;
        }

        activity.findViewById(R.id.restore_top_category_layout).setVisibility(View.GONE);
        activity.findViewById(R.id.view_loading).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.view_no_data_error).setVisibility(View.GONE);
        activity.findViewById(R.id.view_dataload_error).setVisibility(View.GONE);
    }

    private void showNoDataError(Activity activity) {
        if (!isAdded() || activity == null) {
            return;
        }

        activity.findViewById(R.id.restore_top_category_layout).setVisibility(View.GONE);
        activity.findViewById(R.id.view_loading).setVisibility(View.GONE);
        activity.findViewById(R.id.view_no_data_error).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.view_dataload_error).setVisibility(View.GONE);
    }

    private void showDataLoadError(Activity activity) {
        if (!isAdded() || activity == null) {
            return;
        }

        activity.findViewById(R.id.restore_top_category_layout).setVisibility(View.GONE);
        activity.findViewById(R.id.view_loading).setVisibility(View.GONE);
        activity.findViewById(R.id.view_no_data_error).setVisibility(View.GONE);
        activity.findViewById(R.id.view_dataload_error).setVisibility(View.VISIBLE);
    }

    private void restartLoader() {
        //Create the cache loader if absent, otherwise restart it
        if (getLoaderManager().getLoader(1) == null) {
            getLoaderManager().initLoader(1, null, cacheLoaderCallbacks);
        } else {
            getLoaderManager().restartLoader(1, null, cacheLoaderCallbacks);
        }
    }

    /**
     * cache loader to load data from cache
     */
    private final LoaderManager.LoaderCallbacks<Result<List<BackupItem>>> cacheLoaderCallbacks = new LoaderManager.LoaderCallbacks<Result<List<BackupItem>>>() {
        @Override
        public Loader<Result<List<BackupItem>>> onCreateLoader(int id, Bundle args) {
            // The loading view appears only when a new cache loader is created, not when an
            // existing loader redelivers its result.
            showLoading(getActivity());
            Bundle bundle = new Bundle();
            bundle.putBoolean("key_backup_data_get_invalid", false);
            // Asks BackupDataLoader for cached data. The live callbacks build the same bundle with
            // this flag false.
            bundle.putBoolean("key_backup_data_use_cache", true);
            // Built from the application context, so the loader, which can outlive this view,
            // keeps no reference to the activity.
            return new BackupDataLoader(requireContext().getApplicationContext(), bundle);
        }

        @Override
        public void onLoadFinished(Loader<Result<List<BackupItem>>> loader, Result<List<BackupItem>> result) {
            GlobalConfig globalConfig = GlobalConfig.peekInstance();

            BackupStatusPreferences backupStatusPreferences = new BackupStatusPreferences(getActivity());
            // A cache update time earlier than the stored previous time counts as stale, and the
            // live callbacks take over loader 1. For example, a cache time of 1000 against a
            // stored time of 2000 goes live, while 2000 against 2000 keeps the cache result.
            if (globalConfig.getCacheUpdateTime() < backupStatusPreferences.getPreviousTime()) {
                getLoaderManager().restartLoader(1, null, liveLoaderCallbacks);
            } else {
                result.map(new Mapper<List<BackupItem>, List<BackupItem>>() {
                    @Override
                    public List<BackupItem> apply(List<BackupItem> items) {
                        return removeDataBackupItem(items);
                    }
                }).onSuccess(new SuccessConsumer<List<BackupItem>>() {
                    @Override
                    public void accept(List<BackupItem> items) {
                        if (items != null) {
                            restoreItems = items;
                            // An empty list after filtering, for example a cache holding only the
                            // data-backup entry, shows the no-data view rather than going live.
                            if (restoreItems.size() == 0) {
                                showNoDataError(getActivity());
                            } else {
                                showTopCategory(getActivity());
                                updateCategoryVisibility(restoreItems);
                            }
                        } else {
                            // cache loader load no data from cache, go live data
                            getLoaderManager().restartLoader(1, null, liveLoaderCallbacks);
                        }
                    }
                }).onFailure(new ErrorConsumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // cache loader load no data from cache, go live data
                        getLoaderManager().restartLoader(1, null, liveLoaderCallbacks);
                    }
                });
            }
        }

        @Override
        public void onLoaderReset(Loader<Result<List<BackupItem>>> loader) {

        }
    };

    /**
     * Both layouts start hidden, and each is shown only when its counts summed over all devices
     * are positive. For example, devices with (photos 3, videos 0, addresses 0) and (0, 0, 2) give
     * 3 photos and 2 addresses, so both layouts appear. Visibility is logged only when at least
     * one category is shown.
     */
    private void updateCategoryVisibility(List<BackupItem> restoreItems) {
        vcfCategoryLayout.setVisibility(View.GONE);
        mediaCategoryLayout.setVisibility(View.GONE);

        boolean vcfVisible = false;
        boolean mediaVisible = false;

        int photoCount = 0;
        int movieCount = 0;
        int addressCount = 0;
        for (BackupItem item : restoreItems) {
            photoCount += item.getPhotoCount();
            movieCount += item.getVideoCount();
            addressCount += item.getAddressCount();
        }

        if (addressCount > 0) {
            vcfCategoryLayout.setVisibility(View.VISIBLE);
            vcfVisible = true;
        }
        if (photoCount > 0 || movieCount > 0) {
            mediaCategoryLayout.setVisibility(View.VISIBLE);
            mediaVisible =true;
        }

        if(vcfVisible || mediaVisible) trackCategoryVisibility(vcfVisible, mediaVisible);
    }

    /**
     * live loader to load data online
     */
    private final LoaderManager.LoaderCallbacks<Result<List<BackupItem>>> liveLoaderCallbacks = new LoaderManager.LoaderCallbacks<Result<List<BackupItem>>>() {


        @Override
        public Loader<Result<List<BackupItem>>> onCreateLoader(int id, Bundle args) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("key_backup_data_get_invalid", false);
            bundle.putBoolean("key_backup_data_use_cache", false);
            return new BackupDataLoader(requireContext().getApplicationContext(), bundle);
        }

        @Override
        public void onLoadFinished(Loader<Result<List<BackupItem>>> loader, Result<List<BackupItem>> result) {
            // Stops the swipe spinner for every outcome, including loads started by the retry and
            // reload buttons.
            refreshLayout.setRefreshing(false);
            result.map(new Mapper<List<BackupItem>, List<BackupItem>>() {
                @Override
                public List<BackupItem> apply(List<BackupItem> items) {
                    return removeDataBackupItem(items);
                }
            }).onSuccess(new SuccessConsumer<List<BackupItem>>() {
                @Override
                public void accept(List<BackupItem> items) {
                    if (items != null) {
                        restoreItems = items;

                        // A non-null but empty list replaces any earlier items, so the no-data
                        // view appears even if categories were shown before.
                        if (restoreItems.size() == 0) {
                            showNoDataError(getActivity());
                        } else {
                            showTopCategory(getActivity());
                            updateCategoryVisibility(items);
                        }
                    } else if (restoreItems.size() == 0) {
                        showDataLoadError(getActivity());
                    } else {
                        showTopCategory(getActivity());
                    }
                }
            }).onFailure(new ErrorConsumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    // no data been loaded from live nor cache
                    if (restoreItems.size() == 0) {
                        showDataLoadError(getActivity());
                    } else {
                        showTopCategory(getActivity());
                    }
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<Result<List<BackupItem>>> loader) {
        }
    };

    @Override
    public void onRefresh() {
        // Pull-to-refresh skips the cache and replaces loader 1's callbacks with the live set.
        getLoaderManager().restartLoader(1, null, liveLoaderCallbacks);
    }

    public void trackVcfClick(){
        pageTracker.logClickWithPos("category", "adrs", "0");
    }

    public void trackCategoryVisibility(boolean vcfVisible, boolean mediaVisible){
        // Reached only from updateCategoryVisibility when at least one flag is true, so both flags
        // false is never logged.
        pageTracker.logView(ParamUtils.build(vcfVisible, mediaVisible));
    }

    public void trackMediaClick(){
        pageTracker.logClickWithPos("category", "media", "0");
    }

}
