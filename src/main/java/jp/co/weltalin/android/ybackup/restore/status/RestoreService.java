/*
 * Runs one restore at a time on the IntentService worker thread. startRestore claims the static
 * isRunning flag and queues a START intent. onHandleIntent builds a new RestorePresenter and, for
 * START, runs the restore under a foreground progress notification until restoreState returns.
 * Pause and stop requests during a run arrive as local broadcasts to controlReceiver, because a
 * queued intent would wait behind the running one. The presenter callbacks become analytics events
 * and local broadcasts for progress and cache-table updates.
 */
package jp.co.weltalin.android.ybackup.restore.status;

import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.AnalyticsLogger;
import notification.channel.ChannelType;
import app.restore3.RestoreStatusConfig;
import app.core.ComponentFactory;
import app.notification.NotificationSender;
import app.notification.UpdateTokensEventParams;
import app.restore2.RestoreCallback;
import app.restore2.RestorePresenter;
import app.restore2.RestoreStatusCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.restore.status.domain.model.Progress;

/**
 * バックグラウンドで処理するサービス
 */
public class RestoreService extends IntentService implements RestoreStatusCallback, RestoreCallback {
  /**
   * Process-wide flag. startRestore sets it by compare-and-set; it is cleared when a START intent
   * has been handled or the service is destroyed.
   */
  private static AtomicBoolean isRunning = new AtomicBoolean(false);

  /**
   * Replaced for each handled intent and by setPresenter. controlReceiver reads it from the main
   * thread while onHandleIntent runs on the worker thread.
   */
  private RestorePresenter restoreController;
  private AnalyticsLogger pageLogger;

  public RestoreService() {
    super(RestoreService.class.getSimpleName());
  }

  @Override
  public void setPresenter(RestorePresenter presenter) {
    restoreController = presenter;
  }

  @Override
  public void onFinished() {
    this.pageLogger.logEventWithData("restore", RestoreStatusLogs.buildActParams("start"));
  }

  @Override
  public void onItemRestored(String appId, String dataType, String contentId) {
    String mediaKind = RestoreStatusLogs.mediaKindOf(appId, dataType);
    // Unknown media kinds are not logged here, while onItemFailed logs even when the kind is null.
    if (mediaKind == null) {
      return;
    }
    this.pageLogger.logEventWithData("restore", RestoreStatusLogs.buildStatusParams("download", mediaKind, contentId));
  }

  @Override
  public void onCancelled() {
    this.pageLogger.logEventWithData("restore", RestoreStatusLogs.buildActParams("cancel"));
  }

  @Override
  public void onItemFailed(String appId, String dataType, String contentId, int logStatus, String deviceId) {
    String mediaKind = RestoreStatusLogs.mediaKindOf(appId, dataType);
    this.pageLogger.logEventWithData("restore", RestoreStatusLogs.buildSysStopParams(mediaKind, contentId, logStatus, deviceId));
  }

  @Override
  public void onItemFailedWithCode(String appId,
                                   String dataType, String contentId, int logStatus, String deviceId, int osErrCode) {
    String mediaKind = RestoreStatusLogs.mediaKindOf(appId, dataType);
    if (mediaKind == null) {
      return;
    }
    this.pageLogger.logEventWithData(
        "restore", RestoreStatusLogs.buildRestoreFailParams(mediaKind, contentId, logStatus, deviceId, osErrCode));
  }

  @Override
  public void onProgress(Progress progress) {
    // Screens listen for this with createUpdateProgressFilter.
    Intent intent = new Intent("jp.co.weltalin.android.ybackup.restore.status.action.UPDATE_PROGRESS");
    intent.putExtra("extra_progress", progress);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  @Override
  public void onProgressCounts(int dataImageTotalNum,
                               int dataImageSuccessNum, int dataImageFailNum, int dataImageExcludeNum,
                               int dataEtcTotalNum,
                               int dataEtcSuccessNum, int dataEtcFailNum) {
    this.pageLogger.logEventWithData(
        "restore", RestoreStatusLogs.completeStatusParams(
            dataImageTotalNum,
            dataImageSuccessNum, dataImageFailNum,  dataImageExcludeNum, dataEtcTotalNum,
            dataEtcSuccessNum, dataEtcFailNum
    ));
  }

  @Override
  public void onRestoreAborted() {
    // Screens listen for this with createUpdateCacheTableFilter.
    Intent intent = new Intent("jp.co.weltalin.android.ybackup.restore.status.action.UPDATE_CACHE_TABLE");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  @Override
  public void onAuthError(int status, String result) {
    pageLogger.logEventWithData(
        "ntf_other", UpdateTokensEventParams.buildParams(
                "view", String.valueOf(status), result == null ? "" : result)
    );
  }

  @Override
  public void notifyForUpdateTokens() {
    NotificationSender.sendUpdateTokensNotification(this);
  }

  /**
   * Handles pause and stop sent through LocalBroadcastManager while a restore is running; stop
   * here goes through the presenter's stop, not releaseModel.
   */
  private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }

      String action = intent.getAction();

      if ("jp.co.weltalin.android.ybackup.restore.status.action.PAUSE_RESTORE".equals(action)) {
        pauseRestore();
      } else if ("jp.co.weltalin.android.ybackup.restore.status.action.STOP_RESTORE".equals(action)) {
        stopRestore(true);
      }
    }
  };

  private void pauseRestore() {
    restoreController.setPaused(true);
  }

  @Override
  public void sendPageLog() {
      // do nothing
  }

  @Override
  public void onCreate() {
    super.onCreate();
    IntentFilter filter = new IntentFilter();
    filter.addAction("jp.co.weltalin.android.ybackup.restore.status.action.PAUSE_RESTORE");
    filter.addAction("jp.co.weltalin.android.ybackup.restore.status.action.STOP_RESTORE");
    // Registered for the whole lifetime of the service and unregistered in onDestroy.
    LocalBroadcastManager.getInstance(this).registerReceiver(controlReceiver, filter);

    this.pageLogger = new AnalyticsLogger(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    LocalBroadcastManager.getInstance(this).unregisterReceiver(controlReceiver);
    stopForeground(true);

    // Clears the flag even if the service is destroyed partway through a restore, so a later
    // startRestore can start a new one.
    isRunning.set(false);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent still clears the flag, so a stale claim cannot block every later startRestore.
    if (intent == null) {
      isRunning.set(false);
      return;
    }

    try {
      // Each intent gets a new presenter and model, so a STOP intent's releaseModel acts on a new
      // model, not on the one from an earlier START.
      restoreController = new RestorePresenter(this, this, ComponentFactory.createRestoreStatusModel(this));
      String action = intent.getAction();
      if ("jp.co.weltalin.android.ybackup.restore.status.action.START_RESTORE".equals(action)) {
        Bundle extras = intent.getExtras();
        finishRestore(extras);
      } else if ("jp.co.weltalin.android.ybackup.restore.status.action.STOP_RESTORE".equals(action)) {
        stopRestore(false);
      }
    } finally {
      // STOP intents leave the flag alone: requestStop queues them only while the flag is false,
      // and a START claimed after that must keep its flag.
      if (!"jp.co.weltalin.android.ybackup.restore.status.action.STOP_RESTORE".equals(intent.getAction())) {
        isRunning.set(false);
      }
    }
  }

  /**
   * Runs the whole restore synchronously inside restoreState; the foreground notification is shown
   * for exactly that span, and its title changes when vcf data is included.
   */
  private void finishRestore(Bundle extras) {
    boolean hasVcf = hasVcfDataType(extras);
    startForegroundNotification(hasVcf);
    restoreController.restoreState(extras, hasVcf);
    stopForeground(true);
  }

  private boolean hasVcfDataType(Bundle extras) {
    String[] dataTypes = extras.getStringArray("data_types");
    if (dataTypes == null || dataTypes.length == 0) {
      return false;
    }

    for (String type : dataTypes) {
      if ("vcf".equals(type)) {
        return true;
      }
    }

    return false;
  }

  /**
   * true comes from a stop broadcast during a run and stops the presenter; false comes from a
   * queued STOP intent and only releases the model.
   */
  private void stopRestore(boolean removeNotification) {
    if (removeNotification) {
      restoreController.stop();
    } else {
      restoreController.releaseModel();
    }
  }

  public static boolean isRestoreActive(Context context) {
    RestoreStatusConfig config = new RestoreStatusConfig(context);
    // True only for stored statuses 1, 2 and 3; any other value counts as inactive.
    return (config.getStatus() == 3 ||
            config.getStatus() == 1 ||
            config.getStatus() == 2);
  }

  public static boolean isRunning() {
    return isRunning.get();
  }

  public static void startRestore(Context context, Bundle extras) {
    // Only one caller can switch the flag from false to true, so a second call while a restore is
    // claimed is dropped silently.
    if (isRunning.compareAndSet(false, true)) {
      Intent intent = new Intent(context, RestoreService.class);
      intent.setAction("jp.co.weltalin.android.ybackup.restore.status.action.START_RESTORE");
      intent.putExtras(extras);
      context.startService(intent);
    }
  }

  public static void requestStop(Context context) {
    // While a run is claimed, the stop goes to the live receiver; otherwise a STOP intent is
    // queued to release the model.
    if (isRunning.get()) {
      Intent intent = new Intent(context, RestoreService.class);
      intent.setAction("jp.co.weltalin.android.ybackup.restore.status.action.STOP_RESTORE");
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    } else {
      Intent intent = new Intent(context, RestoreService.class);
      intent.setAction("jp.co.weltalin.android.ybackup.restore.status.action.STOP_RESTORE");
      context.startService(intent);
    }
  }

  public static void requestPause(Context context) {
    Intent intent = new Intent(context, RestoreService.class);
    intent.setAction("jp.co.weltalin.android.ybackup.restore.status.action.PAUSE_RESTORE");
    // The pause goes only to a registered controlReceiver, so it is lost when no service instance
    // exists.
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static IntentFilter createUpdateProgressFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("jp.co.weltalin.android.ybackup.restore.status.action.UPDATE_PROGRESS");
    return filter;
  }

  public static IntentFilter createUpdateCacheTableFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("jp.co.weltalin.android.ybackup.restore.status.action.UPDATE_CACHE_TABLE");
    return filter;
  }

  private void startForegroundNotification(boolean isVcf) {
    int fgType = 0;
    int foregroundServiceType;

    // The data-sync type is used only from Android Q on; earlier versions pass 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
    } else {
      foregroundServiceType = fgType;
    }

    // The progress notification uses the fixed id 109.
    ServiceCompat.startForeground(
        this,
        109,
        buildProgressNotification(getApplicationContext(), isVcf),
        foregroundServiceType);
  }

  private Notification buildProgressNotification(Context context, boolean isVcf) {
    String title;
    if (isVcf) {
      title = context.getString(R.string.notification_progress_restore_vcf_title);
    } else {
      title = context.getString(R.string.notification_progress_restore_title);
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
        ChannelType.PROGRESS.getChannelId());
    builder.setAutoCancel(true);
    builder.setTicker(title);
    builder.setContentTitle(title);
    builder.setContentText(context.getString(R.string.notification_progress_common_message));
    builder.setSmallIcon(R.drawable.ic_notification_backup_01);
    builder.setOngoing(true);
    // Passing 0, 0 and true shows an indeterminate progress bar, and the ongoing flag keeps the
    // notification from being swiped away while the restore runs.
    builder.setProgress(0, 0, true);
    return builder.build();
  }
}
