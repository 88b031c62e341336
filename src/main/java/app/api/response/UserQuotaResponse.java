/*
 * Parses the user's service type, quota, upload cap and storage summary from a JSON body. Numeric
 * fields start at -1 on each parse, and only service types 1 and 2 go on to read the optional
 * "quota", "cap" and "storage" blocks, so for other types everything but serviceType keeps its
 * marker. getRootUniqId and getLastModifiedText refuse service types 0 and 3 by throwing
 * IllegalStateException.
 */
package app.api.response;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import parsing.Iso8601Utils;

public class UserQuotaResponse extends JsonResponse {

    private int serviceType;
    private long maxQuota;
    private long usedQuota;
    private long trashQuota;
    private boolean over;
    private boolean unlimited;
    private long capRemaining;
    private long capTtl;
    private int setupCount;
    private String rootUniqId;
    private String lastModified;
    private long fileCount;
    private long dirCount;
    private String lastAccessDate;

    public UserQuotaResponse(RawResponse response) {
        super(response);
    }

    @Override
    protected void parseResponse() throws JSONException {
        JSONObject json = new JSONObject(response.getBody());
        JSONObject user = json.getJSONObject("user");
        // These resets come before anything is read, so any value not reached by the branches
        // below, or skipped by an early JSONException, reads as -1.
        maxQuota = -1;
        usedQuota = -1;
        trashQuota = -1;
        capRemaining = -1;
        capTtl = -1;
        setupCount = -1;
        fileCount = -1;
        dirCount = -1;
        JSONObject status = user.getJSONObject("status");
        // "user.status.service" is required; without it parseResponse throws JSONException before
        // any other field is filled.
        serviceType = status.getInt("service");
        // サービスユーザーでなければここで終了
        if (serviceType == 1
                || serviceType == 2) {
            // When "quota" is absent, over and unlimited are not assigned and keep their prior
            // values, which are false on a new object; when it is present, all five keys are
            // required.
            JSONObject quota = user.optJSONObject("quota");
            if (quota != null) {
                maxQuota = quota.getLong("max");
                usedQuota = quota.getLong("used");
                trashQuota = quota.getLong("trash");
                over = quota.getBoolean("over");
                unlimited = quota.getBoolean("unlimited");
            }
            // Cap values are read only when quota marked the user unlimited. For example,
            // unlimited false with a cap block present still leaves capRemaining and capTtl at -1.
            if (unlimited) {
                JSONObject cap = user.optJSONObject("cap");
                if (cap != null) {
                    capRemaining = cap.getLong("remaining");
                    capTtl = cap.getLong("ttl");
                }
            }
            JSONObject storage = user.optJSONObject("storage");
            if (storage != null) {
                // With a storage block, all five keys are required, and only "last_access_date"
                // may be missing.
                setupCount = storage.getInt("setup_count");
                rootUniqId = storage.getString("root_uniqid");
                lastModified = storage.getString("last_modified");
                fileCount = storage.getLong("file_count");
                dirCount = storage.getLong("dir_count");
                if (storage.has("last_access_date")) {
                    // Without the key, lastAccessDate stays null on a new object.
                    lastAccessDate = storage.getString("last_access_date");
                }
            }
        }
    }

    public long getCapTtl() {
        return capTtl;
    }

    public long getDirCount() {
        return dirCount;
    }

    public long getFileCount() {
        return fileCount;
    }

    public String getLastAccessDate() {
        return lastAccessDate;
    }

    /**
     * ログインユーザーのストレージ最終更新日を取得する。
     *
     * @return ストレージ最終更新日。書式は ISO 8601 に準拠
     * @throws IllegalStateException サービスユーザでない場合
     */
    public String getLastModifiedText() {
        // Only service types 0 and 3 throw. For types 1 or 2 this returns the storage value, or
        // null when the storage block was absent.
        if (isServiceTypeZero() || isServiceTypeThree()) {
            throw new IllegalStateException("This method must be called by a service user.");
        }
        return lastModified;
    }

    /**
     * ログインユーザーのストレージ最終更新日を取得する。
     *
     * @return ストレージ最終更新日。書式は ISO 8601 に準拠
     * @throws IllegalStateException サービスユーザでない場合
     */
    public Date getLastModifiedDate() {
        // Goes through getLastModifiedText, so the same IllegalStateException is thrown before any
        // date parsing happens.
        return Iso8601Utils.parseIso8601(getLastModifiedText());
    }

    public long getMaxQuota() {
        return maxQuota;
    }

    public long getTrashQuota() {
        return trashQuota;
    }

    public long getUsedQuota() {
        return usedQuota;
    }

    public long getCapRemaining() {
        return capRemaining;
    }

    /**
     * ログインユーザーのルートアイテムのuniqIDを取得する。
     *
     * @return unique ID
     * @throws IllegalStateException サービスユーザでない場合
     */
    public String getRootUniqId() {
        if (isServiceTypeZero() || isServiceTypeThree()) {
            throw new IllegalStateException("This method must be called by a service user.");
        }
        // Null when the service type passed the guard but the body had no storage block.
        return rootUniqId;
    }

    public int getSetupCount() {
        return setupCount;
    }

    public boolean isServiceTypeThree() {
        return serviceType == 3;
    }

    public boolean isServiceTypeZero() {
        return serviceType == 0;
    }

    public boolean isOver() {
        return over;
    }

    public boolean isServiceTypeTwo() {
        return serviceType == 2;
    }

    /**
     * False unless a quota block set it, and it controls whether cap values were read at all.
     */
    public boolean isUnlimited() {
        return unlimited;
    }
}
