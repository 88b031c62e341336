/*
 * Starts background work after the device boots or this app is updated, but only once both
 * agreement checks pass and a content resolver is available. On boot it only registers the backup
 * report notification. On a package replace it refreshes the service-info worker schedule every
 * time, and it also starts the update worker and registers the report notification when the
 * previous version code is below 253.
 */
package jp.co.weltalin.android.ybackup.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.carrier.YmobileIntents;
import app.core.ComponentFactory;
import app.executor.UseCase;
import app.sbm.SbmIntents;
import app.backup2.GlobalConfig;
import app.usecase.RegisterReportNotificationUseCase;

import jp.co.weltalin.android.ybackup.report.BackupReportReceiver;
import jp.co.weltalin.android.ybackup.serviceinfo.FetchServiceInfoWorker;
import jp.co.weltalin.android.ybackup.setup.update.UpdateWorker;

public class InitReceiver extends BroadcastReceiver {
  /**
   * Registers the report notification for BackupReportReceiver through the use case. The callback
   * ignores its result, errors and completion, so a failed registration is silent and nothing here
   * retries it.
   */
  private void enqueueBackupReport(RegisterReportNotificationUseCase useCase) {
    useCase.execute(
        new UseCase.Callback<Void>() {
          @Override
          public void onResult(Void result) {}

          @Override
          public void onError(Throwable error) {}

          @Override
          public void onComplete() {}
        },
        new RegisterReportNotificationUseCase.Param(BackupReportReceiver.class));
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();

    // Any earlier return here drops the broadcast without scheduling anything; nothing in this
    // receiver queues it for a later try.
    if (context.getContentResolver() == null) {
      return;
    }

    if (!SbmIntents.isSbmAgreementDone()) {
      return;
    }

    if (!YmobileIntents.isYmAgreementDone()) {
      return;
    }

    RegisterReportNotificationUseCase useCase = ComponentFactory.createUploadSummaryUseCase(context);
    // The same use case instance serves both actions; any other action creates it and then does
    // nothing with it.
    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      int prevVersion = GlobalConfig.peekInstance().getPreviousVersionCode();
      // For example, a previous version code of 252 runs the update worker and the report
      // registration, while 253 or higher skips both.
      if (prevVersion < 253) {
        UpdateWorker.start(context);
        enqueueBackupReport(useCase);
      }
      FetchServiceInfoWorker.updateWorkerSchedule(context);
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      enqueueBackupReport(useCase);
    }
  }
}
