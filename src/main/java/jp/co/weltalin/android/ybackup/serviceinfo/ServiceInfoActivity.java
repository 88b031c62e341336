/*
 * Screen that lists up to four service announcements. It starts in the loading state and fetches
 * the list through a use case. A failure switches to the network error view, which has a retry
 * button. A result fills the fixed row slots, shows the content and stores the newest article's
 * time in ServiceInfoPreference. Views, clicks and retries are reported through an
 * AnalyticsLogger, with link names that match those built by ServiceInfoLogs.
 */
package jp.co.weltalin.android.ybackup.serviceinfo;

import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenViewTracker;
import app.backup.model.FileInfo;
import app.backup2.ServiceInfoPreference;
import app.core.BaseActivity;
import app.core.BaseListener;
import app.core.ComponentFactory;
import app.executor.UseCase;
import app.prefs.IntentUtils;
import app.service.ServiceInfoLoader;

import java.util.Date;
import java.util.List;

import jp.co.weltalin.android.ybackup.R;

public class ServiceInfoActivity extends BaseActivity implements View.OnClickListener, BaseListener {

    /**
     * There are four fixed row slots in the layout, so at most four articles are shown; further
     * list entries are ignored.
     */
    private int[] itemViewIds = {
            R.id.view_service_info_item1,
            R.id.view_service_info_item2,
            R.id.view_service_info_item3,
            R.id.view_service_info_item4
    };

    /**
     * Indexed by FileInfo.getCount(), so the valid values are 0 to 2. Index 1 is also the value
     * that shows the important badge.
     */
    private int[] categoryLabelIds = {
            R.string.service_announce,
            R.string.important_announce,
            R.string.other_announce
    };

    private AnalyticsLogger logger;
    private ScreenViewTracker pageTracker;

    private LinearLayout mainContainer;
    private TextView seeMoreText;
    private View loadingView;
    private View networkErrorView;
    private Button retryButton;

    /**
     * Runs asynchronously and reports back through the callback. onError only switches to the
     * error view. onResult fills the rows before making them visible. The first list entry is
     * treated as the newest article.
     */
    private void loadServiceInfo() {
        ComponentFactory.createThumbnailLoader(this).execute(new UseCase.Callback<List<FileInfo>>() {
            @Override
            public void onError(Throwable e) {
                showNetworkError();
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onResult(List<FileInfo> fileInfos) {
                showItems(fileInfos);
                showContent();
                // An empty list still shows the content (with every row hidden) but leaves the
                // stored times unchanged. An unparsable date also skips the save.
                if (!fileInfos.isEmpty()) {
                    String dateText = fileInfos.get(0).getDateText();
                    Date latestDate = ServiceInfoLoader.parseDate(dateText);
                    if (latestDate != null) {
                        long latestArticleTimestamp = latestDate.getTime();
                        // The same timestamp is written as both the latest article time and the
                        // latest viewed time, which marks everything up to that article as seen.
                        new ServiceInfoPreference(ServiceInfoActivity.this).setLatestArticleDatetime(latestArticleTimestamp);
                        new ServiceInfoPreference(ServiceInfoActivity.this).setLatestViewedArticleDatetime(latestArticleTimestamp);
                    }
                }
            }
        }, null);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.screen_label_service_info));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.selector_ybkup_btn_arrow);
        }
    }

    /**
     * Each slot either shows the article at the same index or is hidden. With a two-item list,
     * slots 1 and 2 are filled and slots 3 and 4 are set to GONE.
     */
    private void showItems(List<FileInfo> list) {
        int itemCount = itemViewIds.length;
        int listSize = list.size();
        long currentTimestamp = System.currentTimeMillis();

        int articleIndex = 0;
        for (; articleIndex < itemCount; articleIndex++) {
            RelativeLayout itemView = (RelativeLayout) mainContainer.findViewById(itemViewIds[articleIndex]);
            if (listSize > articleIndex) {
                FileInfo fileInfo = list.get(articleIndex);
                TextView textDate = (TextView) itemView.findViewById(R.id.text_service_info_date);

                Date date = ServiceInfoLoader.parseDate(fileInfo.getDateText());
                textDate.setText(ServiceInfoLoader.formatDate(date));

                ImageView imageImportant = (ImageView) itemView.findViewById(R.id.image_service_info_important);
                boolean isImportant = (fileInfo.getCount() == 1);
                if (isImportant) {
                    imageImportant.setVisibility(View.VISIBLE);
                } else {
                    imageImportant.setVisibility(View.GONE);
                }

                ImageView imageNew = (ImageView) itemView.findViewById(R.id.image_service_info_new);
                // The "new" badge appears when the article is at most seven days old, as measured
                // at the moment this method starts. An article dated exactly one week before that
                // moment still counts as new. A date that failed to parse never gets the badge.
                if (date != null && date.getTime() >= (currentTimestamp - DateUtils.WEEK_IN_MILLIS)) {
                    imageNew.setVisibility(View.VISIBLE);
                } else {
                    imageNew.setVisibility(View.GONE);
                }

                TextView textTitle = (TextView) itemView.findViewById(R.id.text_service_info_title);
                textTitle.setText(fileInfo.getTitle());

                TextView textCategory = (TextView) itemView.findViewById(R.id.text_service_info_category);
                textCategory.setText(getText(categoryLabelIds[fileInfo.getCount()]));

                // A local copy is captured for the click listener, because the loop counter keeps
                // changing and cannot be referenced from the anonymous class.
                int position = articleIndex;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The link opened for a row is the Uri parsed from the item's
                        // getMimeType() value.
                        IntentUtils.viewUri(ServiceInfoActivity.this, Uri.parse(fileInfo.getMimeType()));
                        logItemClick(position);
                    }
                });
                itemView.setVisibility(View.VISIBLE);
            } else {
                itemView.setVisibility(View.GONE);
            }
        }
        // The loop always runs over every slot, so the count passed here equals itemViewIds.length
        // once the loop ends.
        logItemsShown(articleIndex);
    }

    /**
     * showContent, showNetworkError and showLoading each make exactly one of the three areas
     * visible. If any of the three views is still unassigned, they do nothing.
     */
    private void showContent() {
        if (loadingView != null && mainContainer != null && networkErrorView != null) {
            loadingView.setVisibility(View.GONE);
            mainContainer.setVisibility(View.VISIBLE);
            networkErrorView.setVisibility(View.GONE);
        }
    }

    private void showNetworkError() {
        if (loadingView != null && mainContainer != null && networkErrorView != null) {
            loadingView.setVisibility(View.GONE);
            mainContainer.setVisibility(View.GONE);
            networkErrorView.setVisibility(View.VISIBLE);
            logNetworkErrorShown();
        }
    }

    private void showLoading() {
        if (loadingView != null && mainContainer != null && networkErrorView != null) {
            loadingView.setVisibility(View.VISIBLE);
            mainContainer.setVisibility(View.GONE);
            networkErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * Positions are zero-based, but the logged value starts at 1 (position 0 is logged as "1").
     * This matches the numbering used by buildItemsLog.
     */
    public void logItemClick(int position) {
        logger.logClickWithPos("atcl", "item", String.valueOf(position + 1));
    }

    /**
     * Logs the impression of the article module, with one link per item, together with the "see
     * more" link.
     */
    public void logItemsShown(int itemsCount) {
        logger.logView(ServiceInfoLogs.buildItemsLog(itemsCount));
        logger.logView(ServiceInfoLogs.buildMoreLog());
    }

    public void logNetworkErrorShown() {
        logger.logView(ServiceInfoLogs.buildRetryLog());
    }

    /**
     * A retry goes back to the loading state and runs the same load again. A failed retry
     * therefore lands on the error view again, through onError.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.text_service_info_see_more) {
            IntentUtils.viewUri(this, Uri.parse("https://notices.example/notice/index.html"));
            logger.logClickWithPos("more", "lnk", "0");
        } else if (id == R.id.btn_network_error_retry) {
            showLoading();
            loadServiceInfo();
            logger.logClickWithPos("rld", "btn", "0");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen. The item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void sendPageLog() {
        logger.generateEICookie();
        logger.logViewWithStatus();
        pageTracker.sendScreenEnd();
    }

    /**
     * The views must be found before showLoading is called; otherwise its null check would skip
     * the state change. The loader callbacks also rely on these fields being set.
     */
    @Override
    protected void initContent(Bundle savedInstanceState) {
        logger = new AnalyticsLogger(this, AnalyticsLogger.PageData.SERVICE_INFO);
        pageTracker = new ScreenViewTracker("setting-serviceinfo");
        setContentView(R.layout.activity_service_info);

        setupToolbar();

        mainContainer = (LinearLayout) findViewById(R.id.layout_service_info_main_container);
        seeMoreText = (TextView) findViewById(R.id.text_service_info_see_more);
        loadingView = findViewById(R.id.view_loading);
        networkErrorView = findViewById(R.id.view_network_error);
        retryButton = (Button) findViewById(R.id.btn_network_error_retry);

        seeMoreText.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        showLoading();
        loadServiceInfo();
        sendPageLog();
    }
}
