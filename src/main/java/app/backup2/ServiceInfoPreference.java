/*
 * Preference store "service_info_preference" holding cached JSON and the timestamps of the latest,
 * latest important and latest viewed articles, plus the last check time. Timestamp getters return
 * -1 when never set, and getJson returns null.
 */
package app.backup2;

import android.content.Context;

import app.storage.PrefsStore;

public class ServiceInfoPreference extends PrefsStore {

    public ServiceInfoPreference(Context context) {
        super(context, "service_info_preference");
    }

    public String getJson() {
        return getString("key_json", null);
    }

    public long getLatestArticleDatetime() {
        return getLong("key_latest_article_datetime", -1L);
    }

    public long getLatestViewedArticleDatetime() {
        return getLong("key_latest_viewed_article_datetime", -1L);
    }

    public long getLatestImportantArticleDatetime() {
        return getLong("key_latest_important_article_datetime", -1L);
    }

    public void setJson(String value) {
        putString("key_json", value);
    }

    public void setLatestArticleDatetime(long value) {
        putLong("key_latest_article_datetime", value);
    }

    /**
     * Only a setter exists here, so this value is written without being read back through this
     * class.
     */
    public void setLatestCheckDatetime(long value) {
        putLong("key_latest_check_datetime", value);
    }

    public void setLatestViewedArticleDatetime(long value) {
        putLong("key_latest_viewed_article_datetime", value);
    }

    public void setLatestImportantArticleDatetime(long value) {
        putLong("key_latest_important_article_datetime", value);
    }
}
