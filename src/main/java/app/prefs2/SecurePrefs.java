package app.prefs2;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import app.keystore.SecureCipher;
import app.security.CipherUtils;
import jp.co.weltalin.yconnect.security.keystore.YConnectSecureException;

/**
 * The login SDK's settings file: the data version, the stored secret key, the logged-in YID, the
 * account list, the snonce, the shared ID tokens and the FIDO log list. Values that need the secret
 * key arrive here already encrypted; this class stores them as given. Each completeMigrationVn
 * finishes the settings side of one data-version step and records the next version.
 */
public class SecurePrefs extends EncryptedPrefsBase {
    private static final String PREFERENCE_NAME = "YConnectSettings";
    /** The data version this code writes; migrateData runs each step from the stored one up to it. */
    private static final int TARGET_VERSION = 6;

    private static final String KEY_VERSION = "version";
    private static final String KEY_DATA_CLEARED = "data_cleared";
    private static final String KEY_ENCRYPTION_ENABLED = "encryption_enabled";
    private static final String KEY_SECRET_KEY = "secret_key";
    private static final String KEY_LOGIN_YID = "login_yid";
    private static final String KEY_LOGIN_YID_LIST = "login_yid_list";
    // Version 1 kept the YID and the YID list as ciphertext and IV under separate keys.
    private static final String KEY_LEGACY_LOGIN_YID = "legacy_login_yid";
    private static final String KEY_LEGACY_LOGIN_YID_IV = "legacy_login_yid_iv";
    private static final String KEY_LEGACY_LOGIN_YID_LIST = "legacy_login_yid_list";
    private static final String KEY_LEGACY_LOGIN_YID_LIST_IV = "legacy_login_yid_list_iv";
    private static final String KEY_SNONCE = "snonce";
    private static final String KEY_V1_SHARED_ID_TOKEN = "v1_shared_id_token";
    private static final String KEY_V2_SHARED_ID_TOKEN = "v2_shared_id_token";
    private static final String KEY_FIDO_LOG_LIST = "fido_log_list";

    public SecurePrefs(Context context) {
        this.open(context, PREFERENCE_NAME);
    }

    public int getTargetVersion() {
        return TARGET_VERSION;
    }

    /**
     * 0 when no version has been stored yet, which is also what a first install reads.
     */
    public int getVersion() {
        return this.prefs.getInt(KEY_VERSION, 0);
    }

    public void setVersion(int version) {
        Editor editor = this.prefs.edit();
        editor.putInt(KEY_VERSION, version);
        editor.apply();
    }

    public void setDataCleared(boolean cleared) {
        Editor editor = this.prefs.edit();
        editor.putBoolean(KEY_DATA_CLEARED, cleared);
        editor.apply();
    }

    public boolean isEncryptionEnabled() {
        return this.prefs.getBoolean(KEY_ENCRYPTION_ENABLED, false);
    }

    public void setEncryptionEnabled(boolean enabled) {
        Editor editor = this.prefs.edit();
        editor.putBoolean(KEY_ENCRYPTION_ENABLED, enabled);
        editor.apply();
    }

    /**
     * True once encryption is enabled and the secret key is stored, which is then the form
     * encrypted by the KeyStore.
     */
    public boolean isKeyStoreUsed() {
        return this.isEncryptionEnabled() && !TextUtils.isEmpty(this.getEncryptedSecretKey());
    }

    public String getEncryptedSecretKey() {
        return this.getRawString(KEY_SECRET_KEY);
    }

    public void saveEncryptedSecretKey(String encryptedSecretKey) {
        this.putRawString(KEY_SECRET_KEY, encryptedSecretKey);
    }

    public void removeEncryptedSecretKey() {
        this.removeKey(KEY_SECRET_KEY);
    }

    /**
     * Decrypts a secret key stored in the KeyStore-encrypted form.
     */
    public byte[] decryptSecretKey(String encryptedSecretKey, SecureCipher cipher) throws YConnectSecureException {
        return CipherUtils.decryptBytes(encryptedSecretKey, cipher);
    }

    public String getEncryptedLoginYid() {
        return this.getRawString(KEY_LOGIN_YID);
    }

    public void saveEncryptedLoginYid(String encryptedLoginYid) {
        this.putRawString(KEY_LOGIN_YID, encryptedLoginYid);
    }

    public void removeLoginYid() {
        this.removeKey(KEY_LOGIN_YID);
    }

    public String getEncryptedLoginYidList() {
        return this.getRawString(KEY_LOGIN_YID_LIST);
    }

    public void saveEncryptedLoginYidList(String encryptedLoginYidList) {
        this.putRawString(KEY_LOGIN_YID_LIST, encryptedLoginYidList);
    }

    public void removeLoginYidList() {
        this.removeKey(KEY_LOGIN_YID_LIST);
    }

    public String getLegacyLoginYidList() {
        return this.getRawString(KEY_LEGACY_LOGIN_YID_LIST);
    }

    public String getLegacyLoginYidListIv() {
        return this.getRawString(KEY_LEGACY_LOGIN_YID_LIST_IV);
    }

    /**
     * Stores the YID carried over from version 0 in the version 1 form, as the logged-in YID and
     * as the one-entry YID list, each as ciphertext with a separate IV.
     */
    public void saveLoginYidWithIv(String iv, String encryptedLoginYid) {
        Editor editor = this.prefs.edit();
        editor.putString(KEY_LEGACY_LOGIN_YID, encryptedLoginYid);
        editor.putString(KEY_LEGACY_LOGIN_YID_IV, iv);
        editor.putString(KEY_LEGACY_LOGIN_YID_LIST, encryptedLoginYid);
        editor.putString(KEY_LEGACY_LOGIN_YID_LIST_IV, iv);
        editor.apply();
    }

    public String getSnonce() {
        return this.getRawString(KEY_SNONCE);
    }

    public void saveSnonce(String snonce) {
        this.putRawString(KEY_SNONCE, snonce);
    }

    public String getV1SharedIdToken() {
        return this.getRawString(KEY_V1_SHARED_ID_TOKEN);
    }

    public void saveV1SharedIdToken(String encryptedIdToken) {
        this.putRawString(KEY_V1_SHARED_ID_TOKEN, encryptedIdToken);
    }

    public void removeV1SharedIdToken() {
        this.removeKey(KEY_V1_SHARED_ID_TOKEN);
    }

    public String getV2SharedIdToken() {
        return this.getRawString(KEY_V2_SHARED_ID_TOKEN);
    }

    public void saveV2SharedIdToken(String encryptedIdToken) {
        this.putRawString(KEY_V2_SHARED_ID_TOKEN, encryptedIdToken);
    }

    public void removeV2SharedIdToken() {
        this.removeKey(KEY_V2_SHARED_ID_TOKEN);
    }

    public String getFidoLogList() {
        return this.getRawString(KEY_FIDO_LOG_LIST);
    }

    public void saveFidoLogList(String fidoLogList) {
        this.putRawString(KEY_FIDO_LOG_LIST, fidoLogList);
    }

    /**
     * Removes every entry of the settings file. An empty store needs no migration, so it is then
     * marked cleared at the target version, as migrateV0 does when there is nothing to migrate.
     */
    public void clear() {
        Editor editor = this.prefs.edit();
        editor.clear();
        editor.putBoolean(KEY_DATA_CLEARED, true);
        editor.putInt(KEY_VERSION, TARGET_VERSION);
        editor.apply();
    }

    /**
     * The version 0 secret key, stored in the direct (inverted Base64) form in this file or, under
     * its plain name, in the default storage. null when neither holds one.
     */
    public byte[] loadV0SecretKey(Context context, SessionPrefs defaultStorage) {
        String keyString = this.getRawString(KEY_SECRET_KEY);
        if (TextUtils.isEmpty(keyString)) {
            keyString = defaultStorage.getRawString(KEY_SECRET_KEY);
        }
        if (TextUtils.isEmpty(keyString)) {
            return null;
        }
        return CipherUtils.decodeInverted(keyString);
    }

    /**
     * Keeps the version 0 key as this file's secret key in the direct form, which
     * loadOrCreateSecretKey reads while encryption is not yet enabled, drops the copy in the
     * default storage and records version 1.
     */
    public void migrateFromV0(Context context, SessionPrefs defaultStorage, byte[] secretKey) {
        this.saveEncryptedSecretKey(CipherUtils.encodeInverted(secretKey));
        defaultStorage.removeKey(KEY_SECRET_KEY);
        this.setVersion(1);
    }

    /**
     * Re-encrypts the logged-in YID and the YID list from the separate-IV form into the form with
     * the IV in front, then drops the separate-IV entries and records version 2.
     */
    public void completeMigrationV1(byte[] secretKey) {
        String loginYid = this.decryptValue(KEY_LEGACY_LOGIN_YID, KEY_LEGACY_LOGIN_YID_IV, secretKey);
        String loginYidList = this.decryptValue(KEY_LEGACY_LOGIN_YID_LIST, KEY_LEGACY_LOGIN_YID_LIST_IV, secretKey);
        this.encryptAndStore(loginYid, secretKey, KEY_LOGIN_YID);
        this.encryptAndStore(loginYidList, secretKey, KEY_LOGIN_YID_LIST);
        Editor editor = this.prefs.edit();
        editor.remove(KEY_LEGACY_LOGIN_YID);
        editor.remove(KEY_LEGACY_LOGIN_YID_IV);
        editor.putInt(KEY_VERSION, 2);
        editor.apply();
    }

    /**
     * The per-YID storages dropped their old keys in this step; here the separate-IV YID list,
     * which migrateV1 still read, goes too.
     */
    public void completeMigrationV2(byte[] secretKey) {
        Editor editor = this.prefs.edit();
        editor.remove(KEY_LEGACY_LOGIN_YID_LIST);
        editor.remove(KEY_LEGACY_LOGIN_YID_LIST_IV);
        editor.putInt(KEY_VERSION, 3);
        editor.apply();
    }

    /**
     * Accounts without a refresh token, and the login mark of such an account, were removed in
     * this step.
     */
    public void completeMigrationV3(byte[] secretKey) {
        this.setVersion(4);
    }

    public void completeMigrationV4() {
        this.setVersion(5);
    }

    /**
     * From version 6 the YID list is stored as the YID-to-account-key map (JSON), encrypted with
     * the IV in front.
     */
    public void completeMigrationV5(String accountKeyMap, byte[] secretKey) {
        Editor editor = this.prefs.edit();
        editor.putString(KEY_LOGIN_YID_LIST, CipherUtils.encryptToBase64(accountKeyMap, secretKey));
        editor.putInt(KEY_VERSION, 6);
        editor.apply();
    }
}
