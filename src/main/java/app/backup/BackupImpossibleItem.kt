/*
 * Pairs a media item with its EXIF data, which may be absent.
 */
package app.backup

import app.exif.ExifData
import app.media.index.MediaItem

data class BackupImpossibleItem(
    val backupItem: MediaItem,
    val exifInfo: ExifData?
)
