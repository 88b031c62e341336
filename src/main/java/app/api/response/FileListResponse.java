/*
 * Turns a JSON file-listing body into paging counters and a list of BackupItem objects.
 * parseResponse reads the required "metadata" block, then hands each entry of the optional "items"
 * array to parseItem. parseItem fills the item's core fields from the required "meta" object and
 * attaches the optional "file_meta" and "image_meta" blocks through the helper parsers. Results
 * stay in fields that the getters return after parsing.
 */
package app.api.response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model3.BackupItem;

public class FileListResponse extends JsonResponse {

    /**
     * Holds -1 when the body's metadata has no "total_results_available" key.
     */
    private int totalAvailable;
    private int totalReturned;
    private int firstPosition;
    private ArrayList<BackupItem> items;

    public FileListResponse(RawResponse response) {
        super(response);
    }

    /**
     * Returns null when the item has no "file_meta" object; otherwise all six keys are required
     * and any missing one throws JSONException. Keys go to setters whose names differ from them
     * (for example "mime_type" to setId), so the pairing here is the only record of the mapping.
     */
    private BackupItem.Detail parseFileMeta(JSONObject object) throws JSONException {
        if (object == null) {
            return null;
        }
        BackupItem.Detail detail = new BackupItem.Detail();
        detail.setId(object.getInt("mime_type"));
        detail.setPath(object.getString("mime"));
        detail.setLength(object.getLong("size"));
        detail.setTitle(object.getString("md5"));
        detail.setAuthor(object.getString("etag"));
        detail.setSelected(object.getBoolean("bookmark"));
        return detail;
    }

    /**
     * Unlike the other helpers this one uses opt readers, so a missing key never throws: absent
     * strings become "" and an absent "camera_orient" becomes 0.
     */
    private BackupItem.Info.Meta parseExifMeta(JSONObject object) {
        if (object == null) {
            return null;
        }
        BackupItem.Info.Meta meta = new BackupItem.Info.Meta();
        meta.setPath(object.optString("camera_datetime"));
        meta.setName(object.optString("camera_manufacture"));
        meta.setMimeType(object.optString("camera_model"));
        meta.setKind(object.optInt("camera_orient"));
        return meta;
    }

    /**
     * "original" and "rect1280" are required and throw JSONException when missing, while "exif"
     * may be absent and then leaves the meta as null.
     */
    private BackupItem.Info parseImageMeta(JSONObject object) throws JSONException {
        if (object == null) {
            return null;
        }
        BackupItem.Info info = new BackupItem.Info();
        info.setDimensions(parseOriginalSize(object.getJSONObject("original")));
        info.setFlags(parseRectSize(object.getJSONObject("rect1280")));
        info.setMeta(parseExifMeta(object.optJSONObject("exif")));
        return info;
    }

    /**
     * There is no null check because the caller fetches the object with getJSONObject, which
     * throws before this is reached.
     */
    private BackupItem.Info.Dimensions parseOriginalSize(JSONObject object) throws JSONException {
        BackupItem.Info.Dimensions dimensions = new BackupItem.Info.Dimensions();
        dimensions.setWidth(object.getInt("width"));
        dimensions.setHeight(object.getInt("height"));
        return dimensions;
    }

    /**
     * The "width" and "height" keys are read into setCount and setPosition, and "exist" into
     * setEnabled; all three are required.
     */
    private BackupItem.Info.Flags parseRectSize(JSONObject object) throws JSONException {
        BackupItem.Info.Flags flags = new BackupItem.Info.Flags();
        flags.setCount(object.getInt("width"));
        flags.setPosition(object.getInt("height"));
        flags.setEnabled(object.getBoolean("exist"));
        return flags;
    }

    /**
     * An entry without "meta", or with any of its five keys missing, aborts the whole parse with
     * JSONException; detail and info are left null when their blocks are absent.
     */
    private BackupItem parseItem(JSONObject object) throws JSONException {
        JSONObject jMeta = object.getJSONObject("meta");
        BackupItem item = new BackupItem();
        item.setName(jMeta.getString("uniq_id"));
        item.setSize(jMeta.getInt("type"));
        item.setTimeText(jMeta.getString("name"));
        item.setFileType(jMeta.getString("path"));
        item.setDateText(jMeta.getString("modified_time"));
        item.setDetail(parseFileMeta(object.optJSONObject("file_meta")));
        item.setInfo(parseImageMeta(object.optJSONObject("image_meta")));
        return item;
    }

    @Override
    protected void parseResponse() throws JSONException {
        // A JSONException thrown partway through leaves the fields that were already assigned set,
        // and items incomplete.
        JSONObject json = new JSONObject(response.getBody());
        JSONObject metadata = json.getJSONObject("metadata");
        if (metadata.has("total_results_available")) {
            totalAvailable = metadata.getInt("total_results_available");
        } else {
            totalAvailable = -1;
        }
        totalReturned = metadata.getInt("total_results_returned");
        firstPosition = metadata.getInt("first_result_position");
        // A fresh list is always created, so after a successful parse items is empty rather than
        // null when "items" is missing. For example, metadata
        // {"total_results_returned":0,"first_result_position":1} with no items gives
        // totalAvailable -1 and an empty list.
        items = new ArrayList<>();
        JSONArray itemList = json.optJSONArray("items");
        if (itemList != null) {
            final int count = itemList.length();
            for (int i = 0; i < count; i++) {
                items.add(parseItem(itemList.getJSONObject(i)));
            }
        }
    }

    /**
     * ファイルのカテゴリー。
     */
    public enum FileCategory {

        /**
         * ファイルではない。
         */
        NOT_FILE(-1),

        /**
         * 不明。
         */
        UNKNOWN(0),

        /**
         * イメージファイル。
         */
        IMAGE(1),

        /**
         * 動画ファイル。
         */
        MOVIE(2),

        /**
         * 音楽ファイル。
         */
        MUSIC(3),

        /**
         * テキストファイル。
         */
        TEXT(4),

        /**
         * Wordファイル。
         */
        WORD(5),

        /**
         * Excelファイル。
         */
        EXCEL(6),

        /**
         * PowerPointファイル。
         */
        PPT(7),

        /**
         * PDF。
         */
        PDF(8),

        /**
         * 圧縮ファイル。
         */
        COMPRESSED(9),

        YJMULTIFILE(10),;

        /**
         * コード。
         */
        public final int code;

        /**
         * コンストラクタ。
         *
         * @param code コード
         */
        private FileCategory(int code) {
            // Each constant stores the number in its declaration, from -1 for NOT_FILE to 10 for
            // the last one; this class has no lookup from a code back to a constant.
            this.code = code;
        }
    }

    public int getFirstPosition() {
        return firstPosition;
    }

    /**
     * Returns the field's own list, so changes by a caller show up in this response; it is null
     * until parseResponse has run.
     */
    public ArrayList<BackupItem> getItems() {
        return items;
    }

    public int getTotalAvailable() {
        return totalAvailable;
    }

    public int getTotalReturned() {
        return totalReturned;
    }
}
