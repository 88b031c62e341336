/*
 * Lazily creates one shared instance whose single token getter first migrates the stored account
 * data, then reads the access token through YJLoginManager.
 */
package jp.co.weltalin.yconnect;

import android.content.Context;

import app.account.SecureAccountStore;

@Deprecated
public class AppLoginExplicit {
    private static AppLoginExplicit instance;

    private AppLoginExplicit() {
    }

    public static synchronized AppLoginExplicit getInstance() {
        if (instance == null) {
            instance = new AppLoginExplicit();
        }
        return instance;
    }

    /**
     * 保存されているアクセストークンを取得する。
     *
     * @return アクセストークンの文字列
     */
    @Deprecated
    public String getAccessToken(Context context) {
        // Data is migrated first, so the read that follows sees the store as it is after
        // migration.
        SecureAccountStore.getInstance().migrateData(context);
        return YJLoginManager.getInstance().getAccessToken(context);
    }

}
