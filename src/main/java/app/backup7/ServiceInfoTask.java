/*
 * Fetches the service information list, refreshes its cache when a download succeeds, and returns
 * it newest first, filtered for either the notification view or the full list view. compute reads
 * account and member data from the box info source to build an audience filter. It then downloads,
 * caches, loads, sorts and filters through the loader. Along the way it reports start, completion
 * or error events to analytics, each tagged with the view type.
 */
package app.backup7;

import app.boxinfo.CachingBoxInfoSource;
import app.backup.model.FileInfo;
import app.model2.BoxMemberInfo;
import app.model2.BoxUserState;
import app.service.ServiceInfoLoader;
import app.executor.Analytics;
import app.executor.UseCase;
import app.executor.UseCaseRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.weltalin.android.ybackup.exceptions.BoxInfoException;

/**
 * 運用情報を取得・同期するタスク。
 * 通知リスト用と運用情報リスト用の両方で使用する。
 */
public class ServiceInfoTask extends UseCase<Boolean, List<FileInfo>> {
    private final Analytics analytics;
    private final ServiceInfoLoader loader;
    private final CachingBoxInfoSource source;

    public ServiceInfoTask(UseCaseRunner runner, Analytics analytics, ServiceInfoLoader loader,
                           CachingBoxInfoSource source) {
        super(runner);
        this.analytics = analytics;
        this.loader = loader;
        this.source = source;
    }

    /**
     * 処理状況のイベントを送信する。
     *
     * @param act            アクション
     * @param isNotification true: 通知リスト用のログ, false: 運用情報リスト用のログ
     */
    private void sendLog(String act, boolean isNotification) {
        // Every event carries typ set to notification or list, taken from the flag.
        analytics.track(this, new Analytics.EventBuilder()
                .putString("act", act)
                .putString("typ", isNotification ? "notification" : "list")
        );
    }

    /**
     * 処理失敗時に送信するイベント。
     *
     * @param isNotification true: 通知リスト用のログ, false: 運用情報リスト用のログ
     * @param errTag         エラー種別
     * @param errMsg         エラーメッセージ
     */
    private void sendError(boolean isNotification, String errTag, String errMsg) {
        analytics.track(this, new Analytics.EventBuilder()
                .putString("act", "error")
                .putString("typ", isNotification ? "notification" : "list")
                .putString("errtag", errTag)
                .putString("errmsg", errMsg)
        );
    }

    @Override
    public String getName() {
        return "use_get_service_info";
    }

    @Override
    protected void compute(UseCase.Callback<List<FileInfo>> callback, Boolean bool) {
        // A null argument counts as the list view, the same as false.
        boolean isNotification = (bool != null) && bool;
        sendLog("start", isNotification);
        try {
            BoxUserState user = source.getAccountInfo();
            BoxMemberInfo member = source.getMemberInfo();
            // The filter is built before any download, so a failure reading account or member info
            // ends the task before the cache is touched.
            ServiceInfoLoader.AudienceFilter filter = loader.buildInfo(user, member);

            // サービス情報の更新
            File jsonFile = loader.downloadServiceInfo();

            // A null file means no fresh download; the cache is left as it was and loadServiceInfo
            // is still called.
            if (jsonFile != null) {
                // サービス情報が正常にダウンロードできた場合にのみキャッシュを上書きする。
                loader.saveCache(jsonFile);
            }

            // サービス情報の読み込み
            List<FileInfo> list = loader.loadServiceInfo();
            loader.sortByDateDesc(list);

            // 表示するサービス情報のフィルタ
            if (isNotification) {
                // Notification mode uses filterActive and list mode uses filterByAudience, both
                // with the same filter built above.
                list = loader.filterActive(list, filter);
            } else {
                list = loader.filterByAudience(list, filter);
            }

            callback.onResult(list);
            // The complete event is sent only after the callback has received the result.
            sendLog("complete", isNotification);
        } catch (BoxInfoException | IOException e) {
            // Only these two exception types are handled here; the error event records the
            // exception's class name and message, and the message may be null.
            callback.onError(e);
            sendError(isNotification, e.getClass().getName(), e.getMessage());
        }
    }
}
