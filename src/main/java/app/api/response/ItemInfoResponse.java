/*
 * Parses one item's details and the logged-in user's storage state from a JSON body. The item keys
 * and "user.storage.last_modified" are required, while the "user.cap" block is optional.
 * Timestamps are kept as strings and turned into Date only when a getter is called.
 */
package app.api.response;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import parsing.Iso8601Utils;

public class ItemInfoResponse extends JsonResponse {

    private String name;
    private String uniqId;
    private String path;
    private String etag;
    private String modifiedTime;
    private int mimeType;
    private String storageLastModified;
    private long remainingCap;
    private long ttl;

    public ItemInfoResponse(RawResponse response) {
        super(response);
    }

    @Override
    protected void parseResponse() throws JSONException {
        JSONObject json = new JSONObject(response.getBody());
        // Both cap values are reset to -1 before any key is read, so they stay -1 when the cap
        // block is missing or a required key throws first.
        remainingCap = -1;
        ttl = -1;
        JSONObject jItem = json.getJSONObject("item");
        name = jItem.getString("name");
        uniqId = jItem.getString("uniq_id");
        path = jItem.getString("path");
        etag = jItem.getString("etag");
        modifiedTime = jItem.getString("modified_time");
        mimeType = jItem.getInt("mime_type");
        JSONObject jUser = json.getJSONObject("user");
        JSONObject jStorage = jUser.getJSONObject("storage");
        storageLastModified = jStorage.getString("last_modified");
        JSONObject jCap = jUser.optJSONObject("cap");
        if (jCap != null) {
            // Each cap key falls back to -1 on its own, so {"remaining":5} gives remainingCap 5
            // and ttl -1.
            remainingCap = jCap.optLong("remaining", -1);
            ttl = jCap.optLong("ttl", -1);
        }
    }

    /**
     * Returns -1 when the body had no cap block or no "ttl" key.
     */
    public long getTtl() {
        return ttl;
    }

    /**
     * ログインユーザーのストレージ最終更新日を取得する。
     *
     * @return ストレージ最終更新日。書式は ISO 8601 に準拠
     */
    public Date getStorageLastModifiedDate() {
        // Parses the stored string again on every call; the format is ISO 8601, as the comment
        // above says.
        return Iso8601Utils.parseIso8601(storageLastModified);
    }

    public int getMimeType() {
        return mimeType;
    }

    /**
     * 更新日時を取得する。
     *
     * @return 更新日時。書式は ISO 8601 に準拠
     */
    public Date getModifiedDate() {
        return Iso8601Utils.parseIso8601(modifiedTime);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getRemainingCap() {
        return remainingCap;
    }

    public String getUniqId() {
        return uniqId;
    }
}
