/*
 * Ties each media type to the drawables used for it in the backup-impossible list: loading, dummy
 * and backup-impossible thumbnails, plus an overlay icon. fromType finds the matching constant by
 * a linear search over values(). isMovie marks the kinds that show as moving images.
 */
package app.backup.impossible2;

import app.media.MediaType;
import app.util.Preconditions;

import jp.co.weltalin.android.ybackup.R;

public enum FileKind {
  IMAGE(
      MediaType.IMAGE,
      R.drawable.ybkup_thumb_photo_loading,
      R.drawable.ybkup_thumb_photo_dummy,
      0,
      R.drawable.ybkup_thumb_photo_backup_impossible
  ),
  VIDEO(
      MediaType.VIDEO,
      R.drawable.ybkup_thumb_movie_loading,
      R.drawable.ybkup_thumb_movie_dummy,
      R.drawable.ybkup_ic_contents_movie,
      R.drawable.ybkup_thumb_movies_backup_impossible
  ),
  LIVE_PHOTOS(
      MediaType.LIVE_PHOTOS,
      R.drawable.ybkup_thumb_livephotos_loading,
      R.drawable.ybkup_thumb_livephotos_dummy,
      R.drawable.ybkup_ic_contents_livephotos,
      R.drawable.ybkup_thumb_livephotos_backup_impossible
  ),
  HEIF(
      MediaType.HEIF,
      R.drawable.ybkup_thumb_photo_loading,
      R.drawable.ybkup_thumb_heif_dummy,
      0,
      0
  ),
  VCF(
      MediaType.VCF,
      0,
      0,
      0,
      R.drawable.ybkup_thumb_address_backup_impossible
  ),
  /**
   * OTHER stands for MediaType.EMPTY. A resource ID of 0 is used wherever a kind has no drawable
   * for that slot.
   */
  OTHER(MediaType.EMPTY, 0, 0, 0, 0);

  public final MediaType fileType;
  public final int loadingThumbRes;
  public final int dummyThumbRes;
  public final int iconRes;
  public final int impossibleThumbRes;

  FileKind(MediaType type, int loadingThumbRes, int dummyThumbRes, int iconRes, int impossibleThumbRes) {
    this.fileType = type;
    this.loadingThumbRes = loadingThumbRes;
    this.dummyThumbRes = dummyThumbRes;
    this.iconRes = iconRes;
    this.impossibleThumbRes = impossibleThumbRes;
  }

  public static FileKind fromType(MediaType type) {
    // A null type fails here, before the loop runs. A type with no matching constant throws
    // IllegalArgumentException, so each MediaType passed in needs an entry above.
    Preconditions.checkNotNull(type);
    for (FileKind kind : values()) {
      if (kind.fileType == type) {
        return kind;
      }
    }
    throw new IllegalArgumentException("Invalid FileType:" + type.name());
  }

  public boolean isMovie() {
    // These are exactly the kinds with a non-zero iconRes. IMAGE, HEIF, VCF and OTHER all have 0
    // there.
    return this == VIDEO || this == LIVE_PHOTOS;
  }
}
