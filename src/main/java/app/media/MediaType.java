/*
 * Classifies a BoxMediaFile by asking the file itself, with image subtypes checked before video.
 */
package app.media;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;

/**
 * メディアファイルの種別
 */
@Deprecated
public enum MediaType {

  /**
   * 動画の画像
   */
  VIDEO,

  /**
   * 通常画像の画像
   */
  IMAGE,

  /**
   * ライブフォトの画像
   */
  LIVE_PHOTOS,

  /**
   * HEIF画像
   */
  HEIF,

  VCF,

  EMPTY,
  ;

  /**
   * MediaTypeオブジェクトの取得
   */
  public static MediaType fromBoxMediaFile(BoxMediaFile f) {
    if (f.isImage()) { // 画像の場合
      // Live photo is checked before HEIF, so a file that is both maps to LIVE_PHOTOS.
      if (f.isLivePhoto()) { // モーションフォト
        return LIVE_PHOTOS;
      }
      if (f.isHeif()) {
        return HEIF;
      }
      return IMAGE;
    }
    if (f.isVideo()) { // 動画の場合
      return VIDEO;
    }
    // Anything neither image nor video maps to EMPTY.
    return EMPTY;
  }

}
