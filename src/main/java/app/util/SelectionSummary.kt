/*
 * Collects the unique ids of a thumbnail selection, counts its photos and videos and sums its file
 * sizes.
 */
package app.util

import app.media.MediaType
import app.model.SelectionThumbDataInfo
import app.model.ThumbData

fun summarize(selectionThumbData: Set<ThumbData>): SelectionThumbDataInfo {
  val ids = arrayListOf<String>()
  var photoCount = 0
  var videoCount = 0
  var size = 0L

  selectionThumbData.forEach {
    ids += it.uniqueId
    size += it.fileSize

    // IMAGE, LIVE_PHOTOS and HEIF count as photos. Any other non-VIDEO type adds to ids and size
    // but to neither count.
    if (it.fileType == MediaType.IMAGE
        || it.fileType == MediaType.LIVE_PHOTOS
        || it.fileType == MediaType.HEIF) {
      photoCount += 1
    } else if (it.fileType == MediaType.VIDEO) {
      videoCount += 1
    }
  }

  return SelectionThumbDataInfo(ids, photoCount, videoCount, size)
}
