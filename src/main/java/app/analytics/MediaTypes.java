package app.analytics;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;

public class MediaTypes {

    /**
     * Returns the media type name used in logs, or an empty string for other files.
     */
    public static String typeName(BoxMediaFile media) {
        if (media.isImage()) {
            // Live photo is tested before HEIF, so a live photo stored as HEIF is logged as
            // photo_l.
            if (media.isLivePhoto()) {
                return "photo_l";
            } else if (media.isHeif()) {
                return "photo_heif";
            } else {
                return "photo";
            }
        } else if (media.isVideo()) {
            return "mv";
        } else {
            return "";
        }
    }
}
