/*
 * Stores a device id and its creation time in the app's private SharedPreferences file under fixed
 * keys. Without a context nothing is opened: reads return an empty string or 0, and saveDuid
 * returns false. A key that was never saved reads as the same defaults.
 */
package jp.co.weltalin.android.customlog;

import android.content.Context;
import android.content.SharedPreferences;

class DuidStore {

    private SharedPreferences preferences = null;
    
    /**
     * ストレージから指定されたキーの文字列を取得します。
     * 
     * @param key キー。
     * @return 保存されている文字列。取得できない場合は空文字。
     */
    String getString(String key) {
        
        if (preferences == null) return "";
        return preferences.getString(key, "");
    }
    
    /**
     * 保存してあるDUIDを取得する
     * @return DUID。保存されていない場合は空文字。
     */
    String getDuid() {
        return getString("yssens_duid");
    }
    
    /**
     * 保存してあるDUIDの作成日時を取得する
     * @return DUIDの作成日時。取得できない場合は0を返す。
     */
    long getDuidTimestamp() {
        return getLong("yssens_duid_timestamp");
    }

    /**
     * ストレージから指定されたキーの値を取得します。
     * 
     * @param key キー。
     * @return 保存されている値。取得できない場合は0。
     */
    long getLong(String key) {
        
        if (preferences == null) return 0;
        return preferences.getLong(key, 0);
    }
    
    /**
     * DUIDとDUIDを作成した時間をストレージに保存する
     * @param duid DUID
     * @param today DUID を新規作成した時刻
     * @return 保存に成功したかどうか
     */
    boolean saveDuid(String duid, long today) {
        if (preferences == null) return false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("yssens_duid", duid);
        editor.putLong("yssens_duid_timestamp", today);
        // Both values go into one edit, and commit writes synchronously, returning whether the
        // write succeeded.
        return editor.commit();
    }
    
    // ====================================================================================================
    // Constructor
    
    DuidStore(Context context) {
        
        if (context == null) {
            return;
        }
        // MODE_PRIVATE limits the preferences file to this app.
        preferences = context.getSharedPreferences("yssens_preferences", android.content.Context.MODE_PRIVATE);
    }

}
