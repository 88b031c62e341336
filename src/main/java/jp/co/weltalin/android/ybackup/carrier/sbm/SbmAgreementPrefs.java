/*
 * Keeps the carrier preinstall agreement flag in a preference store named "sbm_agreement", shared
 * as a single lazily created instance.
 */
package jp.co.weltalin.android.ybackup.carrier.sbm;

import android.content.Context;

import app.storage.PrefsStore;

import jp.co.weltalin.android.ybackup.BackupApplication;

/**
 * キャリア同意ステータスを保持するクラス
 */
public class SbmAgreementPrefs extends PrefsStore {

    // prefs keys
    private final static String KEY_SBM_PREINSTALL_AGREEMENT = "key_sbm_preinstall_agreement";

    /**
     * Returns null until getInstance has been called; this method never creates the instance.
     */
    public static SbmAgreementPrefs peekInstance() {
        return instance;
    }

    public static synchronized SbmAgreementPrefs getInstance(BackupApplication application) {
        if (instance == null) {
            instance  = new SbmAgreementPrefs(application);
        }
        return instance;
    }

    private static SbmAgreementPrefs instance = null;

    private SbmAgreementPrefs(Context context) {
        super(context, "sbm_agreement");
    }

    public boolean isPreinstallAgreed() {
        return getBoolean(KEY_SBM_PREINSTALL_AGREEMENT, false);
    }

    /**
     * Package-private, so only classes in this package can record the agreement; reads default to
     * false.
     */
    void setPreinstallAgreed(boolean value) {
        putBoolean(KEY_SBM_PREINSTALL_AGREEMENT, value);
    }

}
