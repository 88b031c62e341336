package app.notice;

import app.backup.model.FileInfo;
import app.core.PresenterView;

/**
 * 新着のお知らせを通知する処理のインターフェース。
 */
public interface ArticleNotifier extends PresenterView<ArticleChecker> {

  /**
   * 通知を送ります。
   *
   * @param info お知らせ情報
   */
  void onNewArticle(FileInfo info);

  /**
   * トークン更新を促す通知を送ります。
   */
  void notifyForUpdateTokens();

}
