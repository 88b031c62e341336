/*
 * Shows backed-up media files one per page in a swipeable pager, with the file's shooting time as
 * the toolbar title and a hint bar over the media. On start it builds the adapter, the delete view
 * and a BackupListPresenter, passing this activity as the list view. It then asks the presenter to
 * load thumbnails for the id in the intent, and showItems or showNoContent fills or empties the
 * pager. Page selections and scroll states are kept in pageIndexPair, so the hint is cleared while
 * swiping and rebuilt from the page fragment's load state once a page settles. Taps toggle
 * immersive mode, and a screen view is logged only when the shown file differs from the last
 * logged one.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenLogger;
import app.analytics.ScreenViewTracker;
import app.core.BaseActivity;
import app.core.ComponentFactory;
import app.dialog4.DialogResultDispatcher;
import app.executor.UseCaseRunner;
import app.executor2.ThreadPoolScheduler;
import app.prefs.RelativeDateFormatter;
import app.util.BrowserLauncher;
import jp.co.weltalin.android.customlog.CustomLogMap;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.backup.detail.view.PreviewHint;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;
import jp.co.weltalin.android.ybackup.utils.concurrent.ConcurrentDuplicationChecker;
import jp.co.weltalin.android.ybackup.utils.concurrent.TryableChecker;
import text.ErrorConsumer;

public class BackupItemDetailActivity
    extends BaseActivity
    implements BackupItemDetailFragment.DetailTapListener, View.OnSystemUiVisibilityChangeListener, BackupItemListView,
    BackupItemLogger, ViewPager.OnPageChangeListener, BackupItemDetailFragment.DuplicationCheckerProvider, BackupItemDetailFragment.TryableCheckerProvider, BackupItemDetailFragment2.StateListener,
    BackupItemDetailFragment.SecondaryProviderOwner, DialogResultDispatcher.ListenerProvider {

    /**
     * Intent extra key for the uniq id of the file to open; initContent reads it and passes it to
     * loadThumbnails.
     */
    public static final String EXTRA_UNIQ_ID = BackupItemDetailActivity.class.getPackage() + ".extra.UNIQ_ID";

    /**
     * Bar that is hidden and shown together with the system bars.
     */
    private View navigationContainer;

    private ViewPager pager;

    private MediaPagerAdapter adapter;

    /**
     * One instance per activity, handed to every page fragment through getDuplicationChecker, so
     * all pages consult the same state.
     */
    private ConcurrentDuplicationChecker<String> duplicationChecker = ConcurrentDuplicationChecker.create();

    private TryableChecker<String> tryableChecker = TryableChecker.create();

    /**
     * Runs use cases on a thread pool; fragments get it through getSecondaryProvider.
     */
    private UseCaseRunner menuHolder = new UseCaseRunner(new ThreadPoolScheduler());

    private TextView messageView;

    private TextView titleView;

    private PreviewHint previewHint;

    /**
     * Main-looper handler, created in initContent before the delete view that receives it;
     * onDetailTapped also uses it to defer the UI toggle.
     */
    private Handler mainHandler;

    /**
     * first is the last selected page (-1 until onPageSelected records one), second is the last
     * reported scroll state (-1 until onPageScrollStateChanged runs); together they decide when
     * hints appear.
     */
    private Pair<Integer, Integer> pageIndexPair = Pair.create(-1, -1);

    /**
     * The start value differs from the "_empty" key, so the first sendPageLog call always logs.
     */
    private String lastPageKey = "_default";

    private BackupItemDetailSource source;

    private MediaDetailDeleteView deleteView;

    private AnalyticsLogger actionView;

    private ScreenViewTracker pageLogger;

    private ScreenLogger itemLogger;

    private void initViews() {
        navigationContainer = findViewById(R.id.navigation_container);

        final Toolbar header = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(header);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The default title is hidden because titleView inside the toolbar shows the shooting
            // time.
            actionBar.setDisplayShowTitleEnabled(false);
            final int backImg = R.drawable.selector_ybkup_btn_arrow;
            actionBar.setHomeAsUpIndicator(backImg);
        }
        titleView = header.findViewById(R.id.toolbar_title);
    }

    private boolean isSystemUiVisible() {
        // Only the hide-navigation flag is checked, so bars brought back by the system also count
        // as visible.
        return (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
    }

    private void hideSystemUi() {
        navigationContainer.setVisibility(View.GONE);

        // The three LAYOUT flags are also set in showSystemUi, so content stays laid out behind
        // the bars when they toggle; the remaining flags hide the navigation and status bars in
        // immersive mode.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        flag |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        flag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        flag |= View.SYSTEM_UI_FLAG_IMMERSIVE;

        getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    private void showSystemUi() {
        navigationContainer.setVisibility(View.VISIBLE);

        // Leaving out the hide and immersive flags brings the bars back, which isSystemUiVisible
        // then reports as visible.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        flag |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    /**
     * Balloon click for the live-photo hint: opens a help page in the browser and logs the click.
     */
    private View.OnClickListener createLiveHintBalloonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrowserLauncher.open(
                    BackupItemDetailActivity.this,
                    "https://help.example/article/H000011839"
                );
                logAction("nllp_bl", "hlp", "0");
            }
        };
    }

    /**
     * Message click for the live-photo hint: always logs the tap, and also logs a banner view only
     * if the balloon is visible at that moment.
     */
    private View.OnClickListener createLiveHintMessageListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logAction("nllp_tp", "tips", "0");
                if (previewHint.isBalloonVisible()) {
                    logCustomMap(DetailLogs.noLoadBannerLog());
                }
            }
        };
    }

    /**
     * Balloon click for the load-error hint: opens a help page and logs the click.
     */
    private View.OnClickListener createErrorHintBalloonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrowserLauncher.open(
                    BackupItemDetailActivity.this,
                    "https://help.example/article/H000009265"
                );
                logAction("retry_bl", "hlp", "0");
            }
        };
    }

    /**
     * Message click for the load-error hint, logged like the live-photo one.
     */
    private View.OnClickListener createErrorHintMessageListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logAction("retry_tp", "tips", "0");
                if (previewHint.isBalloonVisible()) {
                    logCustomMap(DetailLogs.retryBannerLog());

                }
            }
        };
    }

    /**
     * Balloon click for the no-thumbnail hint: opens a help page and logs the click.
     */
    private View.OnClickListener createNoThumbnailBalloonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrowserLauncher.open(
                    BackupItemDetailActivity.this,
                    "https://help.example/article/H000009265"
                );
                logAction("nopv_bl", "hlp", "0");
            }
        };
    }

    private View.OnClickListener createNoThumbnailMessageListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logAction("nopv_tp", "tips", "0");
                if (previewHint.isBalloonVisible()) {
                    logCustomMap(DetailLogs.noPreviewBannerLog());
                }
            }
        };
    }

    private DataSetObserver createAdapterObserver(PagerAdapter adapter) {
        // Starts false, so a non-empty change calls showContent only after an empty one; for
        // example, counts 3, 0, 2 give no call, then showNoContent, then showContent.
        AtomicBoolean wasEmpty = new AtomicBoolean(false);
        return new DataSetObserver() {
            @Override
            public void onChanged() {
                if (adapter.getCount() == 0) {
                    showNoContent();
                    wasEmpty.set(true);
                } else {
                    if (wasEmpty.get()) {
                        showContent();
                        wasEmpty.set(false);
                    }
                }
            }
        };
    }

    private void clearPreviewHint() {
        // Listeners are dropped as well, so clicks can no longer run the handlers of the hint that
        // was shown.
        previewHint.hideAll();
        previewHint.setOnBalloonClickListener(null);
        previewHint.setOnHintMessageClickListener(null);
    }

    /**
     * Each show*Hint method swaps in its own text pair and click listeners, shows only the hint
     * line, and logs that tips view.
     */
    private void showLiveHint() {
        previewHint.setHintMessage(R.string.preview_live_photos_hint, R.string.preview_live_photos_hint_detail);

        previewHint.setOnBalloonClickListener(createLiveHintBalloonListener());
        previewHint.setOnHintMessageClickListener(createLiveHintMessageListener());
        previewHint.showHintOnly();
        logCustomMap(DetailLogs.noLoadTipsLog());
    }

    private void showErrorHint() {
        previewHint.setHintMessage(R.string.preview_load_error_hint, R.string.preview_load_error_detail);

        previewHint.setOnBalloonClickListener(createErrorHintBalloonListener());
        previewHint.setOnHintMessageClickListener(createErrorHintMessageListener());
        previewHint.showHintOnly();
        logCustomMap(DetailLogs.retryTipsLog());
    }

    private void showNoThumbnailHint() {
        previewHint.setHintMessage(R.string.preview_no_thumbnail_hint, R.string.preview_no_thumbnail_detail);

        previewHint.setOnBalloonClickListener(createNoThumbnailBalloonListener());
        previewHint.setOnHintMessageClickListener(createNoThumbnailMessageListener());
        previewHint.showHintOnly();
        logCustomMap(DetailLogs.noPreviewTipsLog());
    }

    private void updateHintFor(BoxMediaFile file) {
        // Null or non-live files get no hint; this is the fallback when the page has neither an
        // error nor a no-thumbnail state.
        if (file == null || !file.isLivePhoto()) {
            clearPreviewHint();
        } else {
            showLiveHint();
        }
    }

    private BackupItemDetailFragment2.LoadState getPageState(int targetIndex, MediaPagerAdapter adapter,
                                                             ViewPager pager) {
        // Only a BackupItemDetailFragment2 page reports a load state; a page not created yet, or
        // of another type, gives UNDEFINED.
        Fragment one = adapter.getInstantiatedFragment(pager, targetIndex);
        if (one == null || !(one instanceof BackupItemDetailFragment2)) {
            return BackupItemDetailFragment2.LoadState.UNDEFINED;
        }
        BackupItemDetailFragment2 state = (BackupItemDetailFragment2) one;
        return state.getLoadState();
    }

    private void updateHintForState(BackupItemDetailFragment2.LoadState state, BoxMediaFile file) {
        // Error and missing-thumbnail states take priority; any other state, UNDEFINED included,
        // falls back to the live-photo check.
        if (state == BackupItemDetailFragment2.LoadState.LOADING_ERROR) {
            showErrorHint();
        } else if (state == BackupItemDetailFragment2.LoadState.NO_THUMBNAIL) {
            showNoThumbnailHint();
        } else {
            this.updateHintFor(file);
        }
    }

    private void handlePageScrollState(int state) {
        // Uses the pager's current item until onPageSelected has recorded a page.
        int targetIndex = pageIndexPair.first == -1 ? pager.getCurrentItem() : pageIndexPair.first;
        BackupItemDetailFragment2.LoadState currentState = getPageState(targetIndex, adapter, pager);

        // True only when a swipe has just come to rest: the previous state is DRAGGING (1) or
        // SETTLING (2) and the new one is IDLE (0). A swipe reporting 1, 2, 0 clears the hint
        // twice, then rebuilds it, and the initial -1 never qualifies.
        boolean shouldShowHint =
            pageIndexPair.second > ViewPager.SCROLL_STATE_IDLE && state == ViewPager.SCROLL_STATE_IDLE;

        BoxMediaFile file = adapter.getFile(targetIndex);
        if (shouldShowHint) {
            updateHintForState(currentState, file);
        } else {
            clearPreviewHint();
        }
    }

    private void updateTitle(BoxMediaFile file) {
        // Made visible every time because showNoContent leaves it INVISIBLE.
        titleView.setVisibility(View.VISIBLE);
        if (file == null) {
            titleView.setText("");
        } else {
            titleView.setText(RelativeDateFormatter.formatDateTime(this, file.getShootingTime()));
        }
    }

    // ステートリスナー。 動的にHintを更新する
    @Override
    public void onStateChanged(Fragment fragment, BackupItemDetailFragment2.LoadState state) {
        // Fragments report load changes at any time, including off-screen pages the adapter keeps.
        // Only the fragment at the selected position may change the hint, and nothing happens
        // before a page is selected.
        int position = pageIndexPair.first;
        if (position == -1) {
            return;
        }

        Fragment pageOne = adapter.getInstantiatedFragment(pager, position);
        if (pageOne != fragment) {
            return;
        }

        BoxMediaFile nowFile = adapter.getFile(position);
        updateHintForState(state, nowFile);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below.
        this.setContentView(R.layout.activity_backup_item_detail);

        mainHandler = new Handler(getMainLooper());

        actionView = new AnalyticsLogger(this, AnalyticsLogger.PageData.BACKUP_ITEM_DETAIL);
        pageLogger = new ScreenViewTracker("backup-detail");
        itemLogger = new ScreenLogger("backup-detail");

        initViews();
        // Bars start visible; the listener then restores the navigation container whenever the
        // system shows the bars again.
        showSystemUi();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

        pager = (ViewPager) findViewById(R.id.pager_detail);
        pager.addOnPageChangeListener(this);

        // The adapter starts with an empty list, which showItems fills later.
        adapter = new MediaPagerAdapter(getSupportFragmentManager(), new ArrayList<>());
        pager.setAdapter(adapter);

        messageView = (TextView) findViewById(R.id.txt_message);
        previewHint = (PreviewHint) findViewById(R.id.preview_hint);

        // Needs the handler, pager and adapter created above; the same deleteView goes to the
        // presenter and to the dialog result dispatcher.
        deleteView = new MediaDetailDeleteView(this, pager, pager, adapter, mainHandler, this);
        source = new BackupListPresenter(this, deleteView,
            ComponentFactory.createMediaFileRepository(this),
            ComponentFactory.createBoxFileUploader(this),
            ComponentFactory.createBoxFileFetcher(this)
        );

        // Registered before loading starts, so the first data change already passes through the
        // empty/non-empty check.
        adapter.registerDataSetObserver(createAdapterObserver(adapter));

        Intent intent = getIntent();

        // Null when the launching intent lacks the extra.
        String uniqId = intent.getStringExtra(EXTRA_UNIQ_ID);

        source.loadThumbnails(uniqId);
    }

    @Override
    public void setPresenter(BackupItemDetailSource presenter) {
        // Overwrites the presenter built in initContent.
        this.source = presenter;
    }

    @Override
    public void showNoContent() {
        // The title uses INVISIBLE rather than GONE, so it keeps its space in the toolbar.
        pager.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        messageView.setText(R.string.activity_backup_item_detail_no_content);

        this.sendPageLog();
    }

    @Override
    public void showItems(final List<BoxMediaFile> files, final int index) {
        pager.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);

        // The callback appends the new files to the list the adapter hands it.
        adapter.withFiles(new ErrorConsumer<List<BoxMediaFile>>() {
            @Override
            public void accept(List<BoxMediaFile> dest) {
                dest.addAll(files);
            }
        });

        // ViewPager reports onPageSelected only when the page changes, so when the target equals
        // the current page it is called directly to set the title, page log and first hint.
        final int currentItem = pager.getCurrentItem();
        pager.setCurrentItem(index, false);
        if (currentItem == index) {
            onPageSelected(index);
        }
    }

    public void showContent() {
        pager.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);

        this.sendPageLog();
    }

    @Override
    public ConcurrentDuplicationChecker<String> getDuplicationChecker() {
        return duplicationChecker;
    }

    /**
     * ツールバーの表示/非表示を切り替えます。
     */
    public void toggleSystemUi() {
        if (isSystemUiVisible()) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    @Override
    public TryableChecker<String> getTryableChecker() {
        return tryableChecker;
    }

    @Override
    public void logCustomEvent(String tag, HashMap<String, String> map) {
        actionView.logEventWithData(tag, map);
    }

    @Override
    public void logAction(String tag, String region, String pos) {
        actionView.logClickWithPos(tag, region, pos);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // Every touch goes to the delete view first, which may dismiss its snackbar; the event is
        // then dispatched as usual.
        deleteView.dismissSnackbarOnTouch(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void finish() {
        // Result code 1 tells the launching activity that at least one item was deleted here.
        if (deleteView.getDeletedCount() > 0) {
            setResult(1);
        }
        super.finish();
    }

    @Override
    public void onDetailTapped(BackupItemDetailFragment fragment) {
        // The hint follows the visibility before the toggle. Bars shown now will be hidden, so the
        // hint is cleared; bars hidden now will be shown, so the hint for the page's load state
        // comes back.
        int index = pageIndexPair.first;

        BackupItemDetailFragment2.LoadState currentState = getPageState(index, adapter, pager);

        if (isSystemUiVisible()) {
            clearPreviewHint();
        } else {
            BoxMediaFile file = adapter.getFile(index);
            updateHintForState(currentState, file);
        }

        // 現在のイベント処理の後に表示を切り替える
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                toggleSystemUi();
            }
        });
    }

    @Override
    public UseCaseRunner getSecondaryProvider() {
        return menuHolder;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow acts like the back key.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Delete only opens the confirmation here and consumes the menu item.
        case R.id.menu_delete:
            deleteView.showDeleteConfirm();
            logAction("detail_mn", "delete", "0");
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Runs while pageIndexPair.second still holds the previous state; updating it first would
        // hide the settle-to-idle transition.
        handlePageScrollState(state);
        // pageIndexPair の状態更新
        pageIndexPair = Pair.create(pageIndexPair.first, state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Deduplicated by file id, so calls from here and from showContent for the same file log
        // once.
        this.sendPageLog();

        BoxMediaFile file = adapter.getFile(position);
        updateTitle(file);

        // 選択されたfragmentの取得
        Fragment fragment = adapter.getInstantiatedFragment(this.pager, position);
        if (fragment instanceof BackupItemDetailFragment) {
            ((BackupItemDetailFragment) fragment).onDetailRefresh();
        }

        // pageIndexPairを更新
        if (position != pageIndexPair.first) {
            // Both -1 means the first selection, before any swipe, so the hint cannot come from a
            // settled scroll and is set from the file alone (live-photo check only).
            if (pageIndexPair.first == -1 && pageIndexPair.second == -1) {
                this.updateHintFor(file);
            }

            pageIndexPair = Pair.create(position, pageIndexPair.second);
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Only the reappearing direction is handled: when the system shows the bars again, the
        // navigation container comes back with them.
        if (isSystemUiVisible()) {
            showSystemUi();
        }
    }

    @Override
    public void sendPageLog() {
        int position = pager.getCurrentItem();
        BoxMediaFile file = adapter.getFile(position);

        // The key is the current file's uniq id, or "_empty" when no file is at the current
        // position.
        String nextPageKey = "_empty";

        if (file != null) {
            nextPageKey = file.getUniqId();
        }

        // A key equal to the last one means this screen was already logged; repeated showNoContent
        // calls, for example, log only once.
        if (TextUtils.equals(lastPageKey, nextPageKey)) {
            return;
        }

        actionView.generateEICookie();
        actionView.logViewWithStatus();

        pageLogger.sendScreenView();
        itemLogger.trackScreen();

        lastPageKey = nextPageKey;
    }

    @Override
    public void logCustomMap(CustomLogMap map) {
        actionView.logViewModule(map);
    }

    @Override
    public DialogResultDispatcher.ListenerSet getListeners() {
        // A new set is built on every call, with the delete view as its only dialog result
        // listener.
        return new DialogResultDispatcher.ListenerSet(Collections.singletonList(deleteView));
    }
}
