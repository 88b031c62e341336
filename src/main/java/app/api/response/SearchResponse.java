/*
 * Parses a successful search body into paging counts, a list of full items and a list of trees,
 * each held as a BackupItem. parseResponse reads the required "metadata" counts, then maps every
 * "items" entry through parseItem, which calls parseFileMeta for "file_meta" and parseImageMeta
 * for "image_meta"; that one in turn builds dimensions, flags and exif meta. A missing array gives
 * an empty list, while a missing required key throws, and since JsonResponse swallows the
 * exception, fields parsed before the failure keep their values.
 */
package app.api.response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model3.BackupItem;

public class SearchResponse extends JsonResponse {
    private int firstResultPosition;
    private ArrayList<BackupItem> items;
    private int returnedResults;
    private ArrayList<BackupItem> trees;
    private int totalResults;

    public SearchResponse(RawResponse rawResponse) {
        super(rawResponse);
    }

    /**
     * Accepts null because parseItem passes optJSONObject, which gives null when "file_meta" is
     * absent; once the object is present, all five keys are required. Values go to the setters as
     * written, for example "mime" into setPath and "md5" into setTitle.
     */
    private BackupItem.Detail parseFileMeta(JSONObject jSONObject) throws JSONException {
        if (jSONObject == null) {
            return null;
        }
        BackupItem.Detail detail = new BackupItem.Detail();
        detail.setPath(jSONObject.getString("mime"));
        detail.setLength(jSONObject.getLong("size"));
        detail.setTitle(jSONObject.getString("md5"));
        detail.setAuthor(jSONObject.getString("etag"));
        detail.setSelected(jSONObject.getBoolean("bookmark"));
        return detail;
    }

    /**
     * Uses the opt getters, so missing exif keys become empty strings, or 0 for camera_orient,
     * instead of throwing.
     */
    private BackupItem.Info.Meta parseExifMeta(JSONObject jSONObject) {
        if (jSONObject == null) {
            return null;
        }
        BackupItem.Info.Meta meta = new BackupItem.Info.Meta();
        meta.setPath(jSONObject.optString("camera_datetime"));
        meta.setName(jSONObject.optString("camera_manufacture"));
        meta.setMimeType(jSONObject.optString("camera_model"));
        meta.setKind(jSONObject.optInt("camera_orient"));
        return meta;
    }

    /**
     * "original" and "rect1280" are required; only "exif" may be missing.
     */
    private BackupItem.Info parseImageMeta(JSONObject jSONObject) throws JSONException {
        if (jSONObject == null) {
            return null;
        }
        BackupItem.Info info = new BackupItem.Info();
        info.setDimensions(parseOriginalMeta(jSONObject.getJSONObject("original")));
        info.setFlags(parseRectMeta(jSONObject.getJSONObject("rect1280")));
        info.setMeta(parseExifMeta(jSONObject.optJSONObject("exif")));
        return info;
    }

    private BackupItem.Info.Dimensions parseOriginalMeta(JSONObject jSONObject) throws JSONException {
        BackupItem.Info.Dimensions dimensions = new BackupItem.Info.Dimensions();
        dimensions.setWidth(jSONObject.getInt("width"));
        dimensions.setHeight(jSONObject.getInt("height"));
        return dimensions;
    }

    /**
     * The rect1280 width is stored as count and its height as position.
     */
    private BackupItem.Info.Flags parseRectMeta(JSONObject jSONObject) throws JSONException {
        BackupItem.Info.Flags flags = new BackupItem.Info.Flags();
        flags.setCount(jSONObject.getInt("width"));
        flags.setPosition(jSONObject.getInt("height"));
        return flags;
    }

    /**
     * The "meta" object is required, with uniq_id, type, name, path and modified_time all present;
     * type must be an integer and is stored through setSize.
     */
    private BackupItem parseItem(JSONObject jSONObject) throws JSONException {
        JSONObject metaObject = jSONObject.getJSONObject("meta");
        BackupItem backupItem = new BackupItem();
        backupItem.setName(metaObject.getString("uniq_id"));
        backupItem.setSize(metaObject.getInt("type"));
        backupItem.setTimeText(metaObject.getString("name"));
        backupItem.setFileType(metaObject.getString("path"));
        backupItem.setDateText(metaObject.getString("modified_time"));
        backupItem.setDetail(parseFileMeta(jSONObject.optJSONObject("file_meta")));
        backupItem.setInfo(parseImageMeta(jSONObject.optJSONObject("image_meta")));
        return backupItem;
    }

    @Override // app.api.response.JsonResponse
    protected void parseResponse() throws JSONException {
        JSONObject jSONObject = new JSONObject(this.response.getBody());
        JSONObject metadata = jSONObject.getJSONObject("metadata");
        // All three counts are required; if one is missing, the method throws before either list
        // is created, so getItems returns null.
        this.totalResults = metadata.getInt("total_results_available");
        this.returnedResults = metadata.getInt("total_results_returned");
        this.firstResultPosition = metadata.getInt("first_result_position");
        // A new list is built on each parse, so an absent "items" array gives an empty list
        // instead of null.
        this.items = new ArrayList<>();
        JSONArray itemsArray = jSONObject.optJSONArray("items");
        if (itemsArray != null) {
            int length = itemsArray.length();
            for (int i = 0; i < length; i++) {
                this.items.add(parseItem(itemsArray.getJSONObject(i)));
            }
        }
        this.trees = new ArrayList<>();
        JSONArray treesArray = jSONObject.optJSONArray("trees");
        if (treesArray != null) {
            int length = treesArray.length();
            for (int i = 0; i < length; i++) {
                // Each tree carries only uniq_id and name, stored through setName and setTimeText;
                // no other BackupItem field is set here.
                JSONObject treeObject = treesArray.getJSONObject(i);
                BackupItem backupItem = new BackupItem();
                backupItem.setName(treeObject.getString("uniq_id"));
                backupItem.setTimeText(treeObject.getString("name"));
                this.trees.add(backupItem);
            }
        }
    }

    public int getFirstResultPosition() {
        return this.firstResultPosition;
    }

    public ArrayList<BackupItem> getItems() {
        return this.items;
    }

    public int getTotalResults() {
        return this.totalResults;
    }

    public int getReturnedResults() {
        return this.returnedResults;
    }
}
