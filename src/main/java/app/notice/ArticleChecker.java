/*
 * Checks the service for a new notice article and announces it when it is newer than the stored
 * marks. checkNewArticles records the check time first, then runs the ServiceInfoTask only for a
 * logged-in, initialized box user. When the task returns, the first item's parsed date is compared
 * with the datetimes kept in ServiceInfoPreference, and a match is passed to the ArticleNotifier
 * and SyncCallback. A task error with code 205 instead triggers a token-update notice.
 */
package app.notice;

import androidx.annotation.NonNull;

import app.backup.model.FileInfo;
import app.backup.settings.LoginManager;
import app.backup2.GlobalConfig;
import app.backup2.ServiceInfoPreference;
import app.backup7.ServiceInfoTask;
import app.core.BasePresenter;
import app.executor.UseCase;
import app.service.ServiceInfoLoader;

import java.util.Date;
import java.util.List;

import jp.co.weltalin.android.ybackup.exceptions.TaskException;

public class ArticleChecker implements BasePresenter {
  private ArticleNotifier notifier;
  private SyncCallback callback;
  private ServiceInfoTask task;
  private LoginManager loginManager;
  private GlobalConfig settings;
  private ServiceInfoPreference checkTimeStore;

  public ArticleChecker(@NonNull ArticleNotifier notifier,
                        @NonNull SyncCallback callback,
                        @NonNull ServiceInfoTask task,
                        @NonNull LoginManager loginManager,
                        @NonNull GlobalConfig settings,
                        @NonNull ServiceInfoPreference checkTimeStore) {
    this.notifier = notifier;
    this.callback = callback;
    this.task = task;
    this.loginManager = loginManager;
    this.settings = settings;
    this.checkTimeStore = checkTimeStore;
  }

  public void checkNewArticles() {
    // The check time is stored before the guard, so it is updated even when no task runs.
    checkTimeStore.setLatestCheckDatetime(System.currentTimeMillis());
    if (!loginManager.isLoggedIn() || !settings.isInitialized() || !settings.isBoxUser()) {
      return;
    }

    task.execute(new UseCase.Callback<List<FileInfo>>() {
      @Override
      public void onResult(List<FileInfo> result) {
        if (!result.isEmpty()) {
          FileInfo newArticle = result.get(0);
          // The value stays -1 when the date text is missing or cannot be parsed. Such an article
          // cannot exceed a stored mark of -1 or more, so it is never announced.
          long datetime = -1;
          String dateStr = newArticle.getDateText();
          if (dateStr != null) {
            Date date = ServiceInfoLoader.parseDate(dateStr);
            if (date != null) {
              datetime = date.getTime();
            }
          }

          // With no mark stored yet (-1), the first result only stores the current time and
          // announces nothing. Articles dated before that first check are therefore skipped.
          if (checkTimeStore.getLatestImportantArticleDatetime() == -1) {
            checkTimeStore.setLatestImportantArticleDatetime(System.currentTimeMillis());
          } else {
            if (datetime > checkTimeStore.getLatestImportantArticleDatetime()) {
              // The date must pass both stored marks, and afterwards only the important-article
              // mark advances. For example, with marks of 100 (important) and 200 (latest), an
              // article at 150 is skipped. An article at 250 is announced, and 250 becomes the new
              // important mark.
              if (datetime > checkTimeStore.getLatestArticleDatetime()) {
                notifier.onNewArticle(newArticle);
                callback.onSyncCompleted();

                checkTimeStore.setLatestImportantArticleDatetime(datetime);
              }
            }
          }
        }
      }

      @Override
      public void onComplete() {

      }

      @Override
      public void onError(Throwable e) {
        // Only a TaskException with code 205 leads to the token notice and onSyncError. Every
        // other error is ignored.
        if (e instanceof TaskException) {
          int code = ((TaskException) e).getCode();
          if (code == 205) {
            notifier.notifyForUpdateTokens();
            callback.onSyncError(code, e.getMessage());
          }
        }
      }
    }, true);
  }
}
