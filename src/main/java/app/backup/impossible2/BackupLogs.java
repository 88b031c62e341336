/*
 * Builds the analytics log payloads for the screen listing files that cannot be backed up. Each
 * builder creates one or more link modules with CustomLogLinkModuleCreator, registers its link
 * names, most of them with the index "0", and wraps the result with the inherited listOf. The
 * private helpers supply shared pieces, so item logs and paged list logs emit the same article
 * module. fileParams is separate: it builds the key/value parameters for a single file entry
 * rather than a module list.
 */
package app.backup.impossible2;

import java.util.HashMap;

import app.analytics.LogListUtils;
import app.media.MediaType;

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.customlog.CustomLogList;
import jp.co.weltalin.android.customlog.CustomLogMap;

/**
 * 修復不能ファイル一覧のログ情報構築クラス
 */
class BackupLogs extends LogListUtils {

  /**
   * Only IMAGE, LIVE_PHOTOS and VIDEO have a log code. HEIF, VCF, EMPTY and any other type fall
   * through to an empty string, which is still logged under "typ".
   */
  private static String typeName(MediaType fileType) {
    if (MediaType.IMAGE == fileType) {
      return "photo";
    } else if (MediaType.LIVE_PHOTOS == fileType) {
      return "photo_l";
    } else if (MediaType.VIDEO == fileType) {
      return "mv";
    }
    return "";
  }

  /**
   * The "item" link is added only when backupExist is true. With no backup, the article module is
   * logged with no links at all.
   */
  private static CustomLogMap createAtclModule(boolean backupExist) {
    CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("atcl");
    if (backupExist) {
      creator.addLinks("item");
    }
    return creator.get();
  }

  static CustomLogList<CustomLogMap> deleteDialogLog() {
    CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("del_dlg");
    creator.addLinks("cancel", "0");
    creator.addLinks("delete", "0");
    creator.addLinks("hlp", "0");
    return listOf(creator.get());
  }

  static CustomLogList<CustomLogMap> downloadDialogLog() {
    CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("dl_r_dlg");
    creator.addLinks("cancel", "0");
    creator.addLinks("dl", "0");
    creator.addLinks("hlp", "0");
    return listOf(creator.get());
  }

  static CustomLogList<CustomLogMap> quickOptionDialogLog() {
    CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("dl_qo_dlg");
    creator.addLinks("close", "0");
    return listOf(creator.get());
  }

  static CustomLogList<CustomLogMap> failedDeleteDialogLog() {
    CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("faildel_dlg");
    creator.addLinks("close", "0");
    creator.addLinks("hlp", "0");
    return listOf(creator.get());
  }

  /**
   * ファイル種類・日時・位置・サムネイル有無のパラメータ（日時が負なら "none"）
   */
  static HashMap<String, String> fileParams(MediaType fileType, long dateMillis, int position,
      boolean thumbExists) {
    HashMap<String, String> params = new HashMap<>();
    params.put("typ", typeName(fileType));
    // A negative date, such as -1 for an unknown date, is logged as "none". Otherwise the
    // millisecond value is logged as text, so 1500 becomes "1500".
    params.put("cdate", String.valueOf(dateMillis < 0 ? "none" : dateMillis));
    params.put("pos", String.valueOf(position));
    // The "thumb" key is present only when the thumbnail is missing. Its absence therefore means a
    // thumbnail exists.
    if (!thumbExists) {
      params.put("thumb", "no");
    }
    return params;
  }

  static CustomLogList<CustomLogMap> itemLog(boolean backupExist) {
    return listOf(createAtclModule(backupExist));
  }

  static CustomLogList<CustomLogMap> fileListLog() {
    CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("list_ft");
    creator.addLinks("delete", "0");
    creator.addLinks("dl", "0");
    return listOf(creator.get());
  }

  /**
   * バックアップ不可リスト画面ヘッダのログ
   */
  static CustomLogList<CustomLogMap> listHeaderLog() {
    CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("list_hd");
    creator.addLinks("cancel", "0");
    return listOf(creator.get());
  }

  /**
   * バックアップ不可リスト画面メニューのログ
   */
  static CustomLogList<CustomLogMap> listMenuLog(boolean backupExist) {
    CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("list_mn");
    // "select" is logged only when a backup exists, while "refresh" is always logged. The menu
    // module therefore has one or two links.
    if (backupExist) {
      creator.addLinks("select", "0");
    }
    creator.addLinks("refresh", "0");
    return listOf(creator.get());
  }

  /**
   * 次のリストを取得ボタンを追加したログ
   */
  static CustomLogList<CustomLogMap> listLogWithNext(boolean backupExist) {
    // The same article module as itemLog comes first and the next-button module second, in that
    // order.
    return listOf(
        createAtclModule(backupExist),
        nextButtonModule()
    );
  }

  /**
   * Unlike most modules here, the "btn" link is added without an index. The same holds for the
   * reload and retry logs below.
   */
  private static CustomLogMap nextButtonModule() {
    CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("next");
    creator.addLinks("btn");
    return creator.get();
  }

  /**
   * リロードログ
   *
   * @return CustomLogList<CustomLogMap> リロードがあった情報
   */
  static CustomLogList<CustomLogMap> reloadLog() {
    CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("rld");
    creator.addLinks("btn");
    return listOf(creator.get());
  }

  /**
   * リトライログ
   *
   * @return CustomLogList<CustomLogMap> リトライがあった情報
   */
  static CustomLogList<CustomLogMap> retryLog() {
    CustomLogLinkModuleCreator creator = new CustomLogLinkModuleCreator("retry");
    creator.addLinks("btn");
    return listOf(creator.get());
  }
}
