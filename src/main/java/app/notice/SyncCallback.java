/*
 * Receives ArticleChecker's outcome: success after a new article, or an error code.
 */
package app.notice;

import app.core.BaseListener;

public interface SyncCallback extends BaseListener {
  void onSyncCompleted();

  void onSyncError(int code, String message);
}
