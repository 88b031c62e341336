/*
 * Keeps the YM preinstall agreement flag in a preference store named "ymobile_agreement", shared
 * as a single lazily created instance.
 */
package jp.co.weltalin.android.ybackup.carrier.ym;

import android.content.Context;

import app.storage.PrefsStore;

import jp.co.weltalin.android.ybackup.BackupApplication;

/**
 * キャリア同意ステータスを保持するクラス
 */
public class YmobileAgreementPrefs extends PrefsStore {

    // prefs keys
    private final static String KEY_YMOBILE_PREINSTALL_AGREEMENT = "key_ymobile_preinstall_agreement";

    /**
     * Returns null until getInstance has run; YmobileAgreementActivity depends on that earlier
     * call.
     */
    public static YmobileAgreementPrefs peekInstance() {
        return instance;
    }

    public static synchronized YmobileAgreementPrefs getInstance(BackupApplication application) {
        if (instance == null) {
            instance  = new YmobileAgreementPrefs(application);
        }
        return instance;
    }

    private static YmobileAgreementPrefs instance = null;

    private YmobileAgreementPrefs(Context context) {
        super(context, "ymobile_agreement");
    }

    public boolean isPreinstallAgreed() {
        return getBoolean(KEY_YMOBILE_PREINSTALL_AGREEMENT, false);
    }

    /**
     * Package-private, so only this package can record agreement; reads default to false.
     */
    void setPreinstallAgreed(boolean value) {
        putBoolean(KEY_YMOBILE_PREINSTALL_AGREEMENT, value);
    }

}
