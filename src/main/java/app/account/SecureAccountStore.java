/*
 * Keeps per-account login data encrypted under one symmetric key that a lazily created singleton
 * caches in memory. The data covers the current login id, the saved ids with their account keys,
 * access tokens, id token strings, user info, the two shared id tokens, the snonce and FIDO logs.
 * Every encrypted read or write first gets the key through getSecretKeyBytes, which returns the
 * cached copy or runs loadOrCreateSecretKey to decrypt the stored key, decode an older form or
 * generate a new one. Per-account values live in a SessionPrefs named by an account key that
 * getSavedAccountKey resolves from the id, assigning a new one for unknown ids. migrateData
 * upgrades stored data one version step at a time, and most getters delete a value that fails to
 * decrypt and return null.
 */
package app.account;

import app.analytics2.AnalyticsTracker;
import app.helpers.Logger;
import app.helpers.StringUtils;
import app.keystore.SecureCipher;
import app.keystore.SecureCipherHolder;
import app.prefs2.SecurePrefs;
import app.prefs2.SessionPrefs;
import app.security.CaseInsensitiveLookup;
import app.security.CipherUtils;

import android.content.Context;
import android.text.TextUtils;

import auth.yconnect.AccessToken;
import token.TokenInfo;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.oidc.UserInfoObject;
import jp.co.weltalin.yconnect.core.oidc.idtoken.IdTokenException;
import jp.co.weltalin.yconnect.data.storage.AccountKeyMap;
import jp.co.weltalin.yconnect.data.storage.FidoLogList;
import jp.co.weltalin.yconnect.security.keystore.YConnectSecureException;

/**
 * アカウント情報を管理するクラスです.
 */
public final class SecureAccountStore {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String LOG_TAG = "a";
    /**
     * Upper bound on entries in the account-key map; addAccountKey evicts an entry once a newly
     * added id pushes the size past it, so with 1 a second id replaces the first.
     */
    private int maxAccounts = 1;
    /** キャッシュした共通鍵. */
    private byte[] secretKey = null;
    /**
     * Built by getSettings on first use and then shared by every method, so state read through one
     * call is the same instance another call writes.
     */
    private SecurePrefs settings;

    /**
     * Assigned only inside getInstance while holding the class lock.
     */
    private static SecureAccountStore INSTANCE;

    /**
     * Private so that the only instance comes from getInstance.
     */
    private SecureAccountStore() {
    }

    /**
     * Fast path without the lock: a cached key is returned directly, otherwise the synchronized
     * loadOrCreateSecretKey checks the cache again before loading, so two threads arriving
     * together still end with one key.
     */
    private byte[] getSecretKeyBytes(final Context context) {
        if (secretKey != null) {
            return secretKey;
        }
        return loadOrCreateSecretKey(context);
    }

    /**
     * Returns null both when nothing is stored and when the key fails with BadPaddingException, so
     * callers cannot tell an empty store from a wrong key.
     */
    private String decryptYidString(final SecurePrefs settings, final byte[] secretKey) {
        String yidString = settings.getEncryptedLoginYidList();
        if (TextUtils.isEmpty(yidString)) {
            return null;
        }
        try {
            return CipherUtils.decryptWithIv(yidString, secretKey);
        } catch (BadPaddingException e2) {
            Logger.warn(LOG_TAG, "Failed to load yid list. Secret key is invalid.");
        }
        return null;
    }

    /**
     * Parses the decrypted text as an AccountKeyMap and returns its keys, which are the saved ids;
     * null when there is no decryptable text.
     */
    private List<String> loadAccountKeyList(final SecurePrefs settings, final byte[] secretKey) {
        String yidString = decryptYidString(settings, secretKey);
        if (TextUtils.isEmpty(yidString)) {
            return null;
        }
        AccountKeyMap accountKeyMap = new AccountKeyMap(yidString);
        return accountKeyMap.getKeys();
    }

    /**
     * Reads the same stored slot as decryptYidString but splits the plain text on commas, the form
     * saveLoginYidList writes; for example the text "a,b" yields the list [a, b]. The version 2 to
     * 5 migrations read ids this way.
     */
    private List<String> loadYidList(final SecurePrefs settings, final byte[] secretKey) {
        String yidString = settings.getEncryptedLoginYidList();
        if (TextUtils.isEmpty(yidString)) {
            return null;
        }
        try {
            yidString = CipherUtils.decryptWithIv(yidString, secretKey);
            if (TextUtils.isEmpty(yidString)) {
                return null;
            }
            // String.split drops trailing empty strings, so "a,b," gives [a, b], while "a,,b"
            // keeps an empty id in the middle.
            String[] array = yidString.split(",");
            ArrayList<String> yidList = new ArrayList<>(array.length);
            Collections.addAll(yidList, array);
            return yidList;
        } catch (final BadPaddingException e2) {
            Logger.warn(LOG_TAG, "Failed to load yid list. Secret key is invalid.");
            return null;
        }
    }

    /**
     * Decrypts the legacy id list using an IV stored in its own setting and passed to
     * CipherUtils.decrypt; returns null, without logging, when either value is missing, the text
     * is empty or the key does not fit.
     */
    private List<String> loadYidListWithIv(final SecurePrefs settings, final byte[] secretKey) {
        String yidString = settings.getLegacyLoginYidList();
        if (TextUtils.isEmpty(yidString)) {
            return null;
        }
        String iv = settings.getLegacyLoginYidListIv();
        if (TextUtils.isEmpty(iv)) {
            return null;
        }
        try {
            yidString = CipherUtils.decrypt(yidString, iv, secretKey);
            if (TextUtils.isEmpty(yidString)) {
                return null;
            }
            String[] array = yidString.split(",");
            ArrayList<String> yidList = new ArrayList<>(array.length);
            Collections.addAll(yidList, array);
            return yidList;
        } catch (final BadPaddingException e2) {
            return null;
        }
    }

    /**
     * 共通鍵を読み込み、なければ生成します.
     *
     * @param context コンテキスト
     */
    private synchronized byte[] loadOrCreateSecretKey(final Context context) {
        // 最新のKeyがメモリにある場合はそれを使用する
        if (secretKey != null) {
            // Re-checked under the lock because getSecretKeyBytes reads the cache without it.
            return secretKey;
        }
        // Stays null until one of the sources below yields a key; a null after both tries leads to
        // generating a fresh key.
        byte[] localeKey = null;
        SecurePrefs settings = getSettings(context);
        String keyString = settings.getEncryptedSecretKey();
        // 以前の保存鍵がある場合
        if (!TextUtils.isEmpty(keyString)) {
            // KeyStore型ですでに暗号化されている場合
            if (isEncryptionReady(context)) {
                // KeyStore path: the stored string is decrypted with the device cipher obtained
                // from SecureCipherHolder.
                SecureCipher secureCipher = SecureCipherHolder.getCipher(context);
                try {
                    localeKey = settings.decryptSecretKey(keyString, secureCipher);
                } catch (YConnectSecureException e1) {
                    // 共通鍵が取得できないエラーがでたので、その場合には共通鍵からリセットし、削除する。
                    Logger.error(LOG_TAG, "Failed to decrypt the SecretKey.");
                    // Every value encrypted with the lost key is now unreadable, so the login id,
                    // both shared id tokens, the stored key and the id list are removed before a
                    // replacement key is made.
                    settings.removeLoginYid();
                    settings.removeV1SharedIdToken();
                    settings.removeV2SharedIdToken();
                    settings.removeEncryptedSecretKey();
                    settings.removeLoginYidList();

                    // 復号失敗時のエラーを送信
                    String clientId = YJLoginManager.getInstance().getClientId();
                    // The failure is reported only when a client id is set, with the exception
                    // message as the event value.
                    if (!TextUtils.isEmpty(clientId)) {
                        AnalyticsTracker analyticsTracker = new AnalyticsTracker(context, clientId);
                        analyticsTracker.trackEvent("getSecretKey_error", e1.getMessage());
                    }
                    // 共通鍵もあたらしく生成。ユーザーの再ログインが必要
                    localeKey = jp.co.weltalin.yconnect.data.cipher.AesCipher.generateKey();
                    // Cached before saving so the new key is used in memory even if encrypting it
                    // for storage fails on the next step.
                    secretKey = localeKey;
                    try {
                        // If this throws, the stored key stays removed, so the next load after the
                        // cache is cleared finds no key string and generates yet another key.
                        settings.saveEncryptedSecretKey(CipherUtils.encryptBytes(localeKey, secureCipher));
                    } catch (YConnectSecureException e2) {
                        // 暗号化失敗時にはどうしようもない
                    }
                    // Returns early so the legacy decode below is never tried on a
                    // KeyStore-encrypted string.
                    return secretKey;
                }
            }
            // 以前の方式で直接暗号化されている場合
            if (localeKey == null) {
                // Reached when KeyStore encryption is not marked ready, or when decryptSecretKey
                // returned null; the string is then read in the older directly stored form.
                localeKey = CipherUtils.decodeInverted(keyString);
            }
        }

        // A key generated here is only cached; within this class it reaches storage only through
        // encryptSecretKeyWithKeyStore.
        if (localeKey == null) {
            localeKey = jp.co.weltalin.yconnect.data.cipher.AesCipher.generateKey();
        }

        secretKey = localeKey;
        return localeKey;
    }

    /**
     * バージョン 0 からアップグレード要求された場合の処理です.
     */
    private void migrateV0(final Context context) {
        SecurePrefs settings = getSettings(context);
        // Version 0 kept its key and login id in this shared "default_yid" storage, which both
        // calls below read from.
        SessionPrefs defaultStorage = new SessionPrefs(context, "default_yid");

        // Version 0のメソッドを使用することで、v0に保存した共通鍵を取得させる。
        final byte[] secretKeyV0 = settings.loadV0SecretKey(context, defaultStorage);

        // Without the old key nothing can be decrypted, so the data is flagged as cleared and the
        // version is set straight to the target, which the later version checks in migrateData
        // then see instead of 1.
        if (secretKeyV0 == null) {
            // 共通鍵がないので、すべての情報を削除
            settings.setDataCleared(true);
            settings.setVersion(settings.getTargetVersion());
        } else {
            // 保存している共通鍵で、リーダーIDとそれ以外のv0データを暗号化する。
            secretKey = secretKeyV0;

            // リーダーIDはVer0へ要求し、共通鍵を用いて暗号化する必要がある。
            final String loginYidString = defaultStorage.getUserId(secretKeyV0);
            // An empty id skips the per-id copy; the settings migration after this block still
            // runs.
            if (!TextUtils.isEmpty(loginYidString)) {
                // Opens the per-id storage under the lowercased id and copies the default
                // storage's encrypted values into it with the same key.
                SessionPrefs oldStorage = getYidStorage(context, loginYidString);
                oldStorage.migrateEncryptedPrefs(context, defaultStorage, secretKeyV0);
                // encrypt returns the IV and ciphertext separately, and both are saved as the new
                // login id value.
                final CipherUtils.CipherResult cipherLoginYid = CipherUtils.encrypt(loginYidString,
                        secretKeyV0);

                settings.saveLoginYidWithIv(cipherLoginYid.getIv(), cipherLoginYid.getEncrypted());
            }

            // 設定ファイルに設定されたデータを暗号化する
            settings.migrateFromV0(context, defaultStorage, secretKeyV0);
        }
    }

    /**
     * Lowercases the id so ids differing only in case share one storage; a null id throws
     * NullPointerException here.
     */
    public static SessionPrefs getYidStorage(final Context context, String loginYidString) {
        loginYidString = loginYidString.toLowerCase();
        return new SessionPrefs(context, loginYidString);
    }

    /**
     * バージョン 1 からアップグレード要求された場合の処理です.
     */
    private void migrateV1(final Context context) {
        SecurePrefs settings = getSettings(context);
        byte[] secretKey = getSecretKeyBytes(context);
        // The id list is read in the separate-IV form; when it is null no per-id work runs but
        // completeMigrationV1 still marks the step.
        List<String> yidList = loadYidListWithIv(settings, secretKey);
        if (yidList != null) {
            for (String mIdValue : yidList) {
                // 取得したログインID毎にIDトークンを暗号化する
                SessionPrefs yidStorage = getYidStorageForYid(context, mIdValue);
                // Each id's storage, named by the lowercased id, migrates its legacy values with
                // the current key.
                yidStorage.migrateLegacyValues(secretKey);
            }
        }
        settings.completeMigrationV1(secretKey);
    }

    /**
     * Storage named by an account key rather than an id; the one caller in this class,
     * getStorageForYid, passes 2 as the third argument.
     */
    public static SessionPrefs createYidStorage(final Context context, String accountKey,
            int restoreAlternateKey) {
        return new SessionPrefs(context, accountKey, restoreAlternateKey);
    }

    /**
     * バージョン 2 からアップグレード要求された場合の処理です.
     */
    private void migrateV2(Context context) {
        SecurePrefs settings = getSettings(context);
        byte[] secretKey = getSecretKeyBytes(context);
        // From this step on the id list is read as comma-joined text.
        List<String> yidList = loadYidList(settings, secretKey);
        if (yidList != null) {
            for (String loginUser : yidList) {
                // The storage is opened with the id exactly as listed, without the lowercasing
                // getYidStorage applies.
                SessionPrefs userStorage = new SessionPrefs(context, loginUser);
                userStorage.removeLegacyKeys(secretKey);
            }
        }
        // Marks the step complete even when the list was empty or unreadable.
        settings.completeMigrationV2(secretKey);
    }

    /**
     * バージョン 3 からアップグレード要求された場合の処理です.
     */
    private void migrateV3(final Context context) {
        // 有効なトークンがないアカウントを削除する
        SecurePrefs settings = getSettings(context);
        byte[] secretKey = getSecretKeyBytes(context);
        List<String> yidList = loadYidList(settings, secretKey);
        // Records only the first id with no refresh token; the loop breaks there, so at most one
        // account is dropped per run.
        String needDeleteYid = null;
        if (yidList != null) {
            for (String loginUser : yidList) {
                SessionPrefs userStorage = new SessionPrefs(context, loginUser);
                if (userStorage.hasNoRefreshToken()) {
                    userStorage.clearIfLoggedOut(secretKey);
                    needDeleteYid = loginUser;
                    break;
                }
            }
        }
        if (!TextUtils.isEmpty(needDeleteYid)) {
            // The shortened list is saved again in comma-joined form, which is the form
            // loadYidList reads in the following steps.
            yidList.remove(needDeleteYid);
            saveLoginYidList(context, yidList);
            // The current login id is cleared only if it equals the dropped id ignoring case.
            if (needDeleteYid.equalsIgnoreCase(getLoginYid(context))) {
                settings.removeLoginYid();
            }
        }
        settings.completeMigrationV3(secretKey);

        // デフォルトデータをクリアしておく
        SessionPrefs defaultStorage = new SessionPrefs(context, "default_yid");
        // Clears the version 0 default storage after the step is marked complete.
        defaultStorage.clearAll();
    }

    /**
     * バージョン 4 からアップグレード要求された場合の処理です.
     */
    private void migrateV4(final Context context) {
        SecurePrefs settings = getSettings(context);
        byte[] secretKey = getSecretKeyBytes(context);
        List<String> yidList = loadYidList(settings, secretKey);
        if (yidList != null) {
            for (String loginUser : yidList) {
                SessionPrefs userStorage = new SessionPrefs(context, loginUser);
                // Every listed id's storage has its legacy token cleared; completeMigrationV4
                // below, unlike the other steps, takes no key.
                userStorage.clearLegacyToken();
            }
        }
        settings.completeMigrationV4();
    }

    /**
     * バージョン 5 からアップグレード要求された場合の処理です.
     */
    private void migrateV5(final Context context) {
        SecurePrefs settings = getSettings(context);
        byte[] secretKey = getSecretKeyBytes(context);
        List<String> yidList = loadYidList(settings, secretKey);
        // The same stored text is read both as a comma list and raw, so the step can tell whether
        // it already holds an account-key map.
        String yidString = decryptYidString(settings, secretKey);
        AccountKeyMap accountKeyMap = new AccountKeyMap();
        if (!TextUtils.isEmpty(yidString)) {
            // Parses the raw text as an account-key map.
            accountKeyMap.loadJson(yidString);
            // A non-empty map means a previous run finished the copy; it is saved again unchanged
            // and the step returns before any storage is copied or deleted.
            if (accountKeyMap.size() > 0) {
                // 保存済みのYID:AccountKeyのリストがあれば何度も処理しない
                settings.completeMigrationV5(accountKeyMap.toString(), secretKey);
                return;
            }
            // Text that yields an empty map is handled as the old comma list, starting from an
            // empty map.
            accountKeyMap.clear();
        }
        if (yidList != null) {
            // 個別ストレージがある場合のみコピーする
            for (String loginUser : yidList) {
                // Each id gets a random UUID as its account key, and its data is copied from the
                // id-named storage into a new storage named by that key.
                String accountKey = generateUuid();
                accountKeyMap.addAccount(loginUser, accountKey);
                SessionPrefs userStorage = new SessionPrefs(context, loginUser);
                SessionPrefs mainStore = new SessionPrefs(context, accountKey, 2);
                mainStore.migrateFrom(userStorage);
            }
        }
        // The map is saved before the old storages are deleted, so the copies are already
        // reachable through their account keys when the originals go.
        settings.completeMigrationV5(accountKeyMap.toString(), secretKey);

        if (yidList != null) {
            // 古いYIDの個別ストレージを削除
            for (String loginUser : yidList) {
                // Old per-id preference files are deleted by the name built from a fixed prefix
                // and the lowercased id.
                String legacyName = "YConnectSecret4" + loginUser.toLowerCase();
                context.deleteSharedPreferences(legacyName);
            }
        }
    }

    /**
     * キャッシュした鍵を削除します.
     */
    public void clearSecretKeyCache() {
        // The next call to getSecretKeyBytes reads and decrypts the stored key again through
        // loadOrCreateSecretKey.
        secretKey = null;
    }

    /**
     * アクセストークンを削除します.
     *
     * @param context コンテキスト
     * @param yid     削除するアクセストークンに紐づくリーダーID
     */
    synchronized public void deleteAccessToken(final Context context, final String yid) {
        // Rejects an empty id before any storage lookup.
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to delete AccessToken. YID is empty.");
            return;
        }
        // Resolving storage through getSavedAccountKey means an id without an account key is
        // registered, and saved, before its empty storage is cleared.
        SessionPrefs yidStorage = getStorageForYid(context, yid);
        yidStorage.clearToken();
    }

    /**
     * アカウント向けプリファレンスを削除します.
     *
     * @param context コンテキスト
     * @param yid     削除するプリファレンスに紐づくリーダーID
     */
    public void deleteAccountStorage(final Context context, final String yid) {
        // Not synchronized, and clears every token of the account rather than only the access
        // token.
        if (TextUtils.isEmpty(yid)) {
            return;
        }
        SessionPrefs yidStorage = getStorageForYid(context, yid);
        yidStorage.clearAllTokens();
    }

    /**
     * すべてのアクセストークンを削除します.
     *
     * @param context コンテキスト
     */
    public void deleteAllAccessTokens(final Context context) {
        // Ids come from the account-key map; each one's storage is reached through its account key
        // and all its tokens are cleared.
        List<String> loginYidList = getLoginYidList(context);
        if (!StringUtils.isEmpty(loginYidList)) {
            for (String yid : loginYidList) {
                SessionPrefs yidStorage = getStorageForYid(context, yid);
                yidStorage.clearAllTokens();
            }
        }
    }

    /**
     * すべてのIDトークンを削除します.
     *
     * @param context コンテキスト
     */
    synchronized public void deleteAllIdTokens(final Context context) {
        // Ids come from the legacy separate-IV list, and the storages cleared are the lowercased
        // id-named ones from getYidStorage, not the account-key storages used by the getters.
        SecurePrefs settings = getSettings(context);
        byte[] secretKey = getSecretKeyBytes(context);
        List<String> loginYidList = loadYidListWithIv(settings, secretKey);
        if (!StringUtils.isEmpty(loginYidList)) {
            for (String yid : loginYidList) {
                SessionPrefs yidStorage = getYidStorageForYid(context, yid);
                yidStorage.clearAll();
            }
        }
    }

    /**
     * Random version 4 UUID in its 36-character text form.
     */
    private synchronized String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * YIDごとの {@link SessionPrefs} のインスタンスを取得します.
     *
     * @param context CONTEXT
     * @param yid     YID (必須)
     * @return インスタンス
     */
    private SessionPrefs getYidStorageForYid(Context context, String yid) {
        // Thin wrapper kept private; it forwards to the static getYidStorage and its lowercasing.
        return getYidStorage(context, yid);
    }

    /**
     * 第三パラメタを 2 固定で {@link SessionPrefs}
     * のインスタンスを取得します.
     *
     * @param context CONTEXT
     * @param yid     YID (必須)
     * @return ストレージ
     */
    private SessionPrefs getStorageForYid(Context context, String yid) {
        // Goes through getSavedAccountKey, so looking up an unsaved id registers it and can evict
        // another account once maxAccounts is reached.
        String accountKey = getSavedAccountKey(context, yid);
        return createYidStorage(context, accountKey, 2);
    }

    /**
     * 設定ファイルを取得します.
     *
     * @param context コンテキスト
     */
    private SecurePrefs getSettings(final Context context) {
        // The SecurePrefs built from the Context of the first call is reused for every later call,
        // whatever Context they pass.
        if (settings == null) {
            settings = new SecurePrefs(context);
        }
        return settings;
    }

    /**
     * {@link SecureAccountStore} のインスタンスを取得します.
     *
     * @return シングルトンインスタンス
     */
    public static synchronized SecureAccountStore getInstance() {
        // The whole method is synchronized on the class, so concurrent first calls still create a
        // single instance.
        if (INSTANCE == null) {
            // 同期を取ってインスタンス化する
            INSTANCE = new SecureAccountStore();
        }
        return INSTANCE;
    }

    /**
     * KeyStoreでの暗号化が済みかどうか.
     *
     * @param context CONTEXT
     * @return true:終わり. false:はじめ
     */
    public boolean isEncryptionReady(Context context) {
        // Needs both the enabled flag and a stored encrypted key; after
        // encryptSecretKeyWithKeyStore fails the key is removed, so this then returns false.
        SecurePrefs settings = getSettings(context);
        return settings.isEncryptionEnabled() && !TextUtils.isEmpty(settings.getEncryptedSecretKey());
    }

    /**
     * アクセストークンを取得します.
     *
     * @param context コンテキスト
     * @return アクセストークン
     */
    synchronized public AccessToken getAccessToken(final Context context) {
        // ログイン中のリーダーIDを取得する
        String loginYidString = getLoginYid(context);
        // Without a logged-in id there is no storage to read, so null is returned and logged.
        if (TextUtils.isEmpty(loginYidString)) {
            Logger.warn(LOG_TAG, "Failed to load AccessToken. Please login.");
            return null;
        }
        return getAccessTokenForYid(context, loginYidString);
    }

    /**
     * アクセストークンを取得します.
     *
     * @param context コンテキスト
     * @param yid     取得するアクセストークンに紐づくリーダーID
     * @return アクセストークン
     */
    synchronized public AccessToken getAccessTokenForYid(Context context, String yid) {
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to load AccessToken. YID is empty.");
            return null;
        }

        // The stored AccessToken holds encrypted strings; each is decrypted with the shared key
        // and a new plain AccessToken is built from them.
        SessionPrefs loginStorage = getStorageForYid(context, yid);
        byte[] secretKey = getSecretKeyBytes(context);
        AccessToken encryptedAccessToken = loginStorage.getToken();
        if (encryptedAccessToken == null) {
            return null;
        }

        String accessToken = encryptedAccessToken.getAccessToken();
        final String accessTokenString;
        try {
            accessTokenString = CipherUtils.decryptWithIv(accessToken, secretKey);
        } catch (BadPaddingException e2) {
            Logger.warn(LOG_TAG, "Failed to load AccessToken. Secret key is invalid.");
            // A key mismatch deletes the stored token, so later reads find nothing and return null
            // without trying to decrypt again.
            deleteAccessToken(context, yid);
            return null;
        }

        // Expiration is stored unencrypted and copied over as is.
        long expiration = encryptedAccessToken.getExpiration();
        String refreshToken = encryptedAccessToken.getRefreshToken();
        AccessToken token;
        // The refresh token is optional; a token saved without one comes back through the
        // two-argument constructor.
        if (refreshToken != null) {
            final String refreshTokenString;
            try {
                refreshTokenString = CipherUtils.decryptWithIv(refreshToken, secretKey);
            } catch (BadPaddingException e2) {
                Logger.warn(LOG_TAG, "Failed to load AccessToken. Secret key is invalid.");
                deleteAccessToken(context, yid);
                return null;
            }
            token = new AccessToken(accessTokenString, expiration, refreshTokenString);
        } else {
            token = new AccessToken(accessTokenString, expiration);
        }
        return token;
    }

    /**
     * FIDO1.0認証履歴を取得します.
     *
     * @param context コンテキスト
     * @param yid     リーダーID
     * @return FIDO1.0認証履歴
     */
    synchronized public FidoLogList.FidoLog getFidoLog(Context context, String yid) {
        // FIDO logs are keyed by account key, so the lookup can register the id as other
        // per-account calls do.
        String accountKey = getSavedAccountKey(context, yid);
        FidoLogList fidoLogList = getFidoLogList(context);
        // No stored list means no log for any account.
        if (fidoLogList == null) {
            return null;
        }
        return fidoLogList.get(accountKey);
    }

    /**
     * FIDO1.0認証履歴を取得します.
     *
     * @param context コンテキスト
     * @return FIDO1.0認証履歴
     */
    public FidoLogList getFidoLogList(final Context context) {
        SecurePrefs settings = getSettings(context);
        String fidoLogListString = settings.getFidoLogList();
        if (TextUtils.isEmpty(fidoLogListString)) {
            return null;
        }
        Gson gson = new Gson();
        // Parsed with Gson, while saveFidoLogList stores fidoLogList.toString(), so that text must
        // be JSON Gson can read back into FidoLogList.
        return gson.fromJson(fidoLogListString, FidoLogList.class);
    }

    /**
     * IDトークンを取得します.
     *
     * @param context コンテキスト
     * @return IDトークンオブジェクト
     */
    synchronized public TokenInfo getIdToken(final Context context) {
        // Uses the current login id; no login gives null without a log message.
        String loginYidString = getLoginYid(context);
        if (TextUtils.isEmpty(loginYidString)) {
            return null;
        }
        return getIdTokenForYid(context, loginYidString);
    }

    /**
     * IDトークンを取得します.
     *
     * @param context コンテキスト
     * @param yid     IDトークンの取得対象になるYID
     * @return IDトークンオブジェクト
     */
    synchronized public TokenInfo getIdTokenForYid(final Context context, String yid) {
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to load IdToken. YID is empty.");
            return null;
        }
        // The decrypted string comes from the storage's refresh-token slot, the same slot
        // saveIdTokenString writes.
        String refreshToken = getIdTokenStringForYid(context, yid);
        if (refreshToken == null) {
            return null;
        }
        TokenInfo idTokenObject = null;
        try {
            idTokenObject = new TokenInfo(refreshToken);
        } catch (IdTokenException e1) {
            // A string that does not parse as an id token is deleted through deleteIdToken and
            // null is returned.
            deleteIdToken(context, yid);
        }
        return idTokenObject;
    }

    /**
     * IDトークンを取得します.
     *
     * @param context コンテキスト
     * @return IDトークン
     */
    synchronized public String getIdTokenString(final Context context) {
        // ログイン中のリーダーIDを取得する
        String loginYidString = getLoginYid(context);
        // Without a logged-in id there is nothing to look up, so null is returned and logged.
        if (TextUtils.isEmpty(loginYidString)) {
            Logger.warn(LOG_TAG, "Failed to load IdTokenString. Please login.");
            return null;
        }
        return getIdTokenStringForYid(context, loginYidString);
    }

    /**
     * IDトークンを取得します.
     *
     * @param context コンテキスト
     * @param yid     取得するIDトークンに紐づくリーダーID
     * @return IDトークン
     */
    synchronized public String getIdTokenStringForYid(final Context context, String yid) {
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to load IdTokenString. YID is empty.");
            return null;
        }
        SessionPrefs userStorage = getStorageForYid(context, yid);
        // The id token string is kept encrypted in the refresh-token slot of the account's
        // storage.
        String encrptRefreshToken = userStorage.getRefreshToken();
        if (TextUtils.isEmpty(encrptRefreshToken)) {
            return null;
        }
        byte[] secretKey = getSecretKeyBytes(context);
        try {
            return CipherUtils.decryptWithIv(encrptRefreshToken, secretKey);
        } catch (BadPaddingException e2) {
            Logger.warn(LOG_TAG, "Failed to load IdTokenString. Secret key is invalid.");
            // On a key mismatch the stored string is removed so the failure does not repeat on the
            // next read.
            deleteIdTokenStringForYid(context, yid);
        }
        return null;
    }

    /**
     * ログイン中のリーダーIDを取得します.
     *
     * @param context コンテキスト
     * @return ログイン中のリーダーID
     */
    synchronized public String getLoginYid(final Context context) {
        // The login id is stored encrypted in settings, not in per-account storage.
        SecurePrefs settings = getSettings(context);
        byte[] secretKey = getSecretKeyBytes(context);
        String loginYidString = settings.getEncryptedLoginYid();
        if (TextUtils.isEmpty(loginYidString)) {
            return null;
        }
        try {
            // Unlike most getters here, a key mismatch leaves the stored value in place and only
            // returns null.
            return CipherUtils.decryptWithIv(loginYidString, secretKey);
        } catch (BadPaddingException e2) {
            Logger.warn(LOG_TAG, "Failed to load login yid. Secret key is invalid.");
        }
        return null;
    }

    /**
     * 保存済みのリーダーIDのリストを取得します.
     *
     * @param context コンテキスト
     * @return 保存済みのリーダーIDのリスト
     */
    synchronized public String getLoginYidListString(final Context context) {
        SecurePrefs settings = getSettings(context);
        // ストレージを取得する
        byte[] secretKey = getSecretKeyBytes(context);
        // Returns the decrypted account-key map text itself, which getSavedAccountKey and the
        // delete methods parse into an AccountKeyMap.
        return decryptYidString(settings, secretKey);
    }

    /**
     * 保存済みのリーダーIDのリストを取得します.
     *
     * @param context コンテキスト
     * @return 保存済みのリーダーIDのリスト
     */
    synchronized public List<String> getLoginYidList(final Context context) {
        SecurePrefs settings = getSettings(context);
        byte[] secretKey = getSecretKeyBytes(context);
        // Returns the keys of the decrypted account-key map, that is the saved ids; null when
        // nothing decrypts.
        return loadAccountKeyList(settings, secretKey);
    }

    public int getStoredVersion(final Context context) {
        // Compared with getTargetVersion to decide whether migrateData has work to do.
        return getSettings(context).getVersion();
    }

    /**
     * snonceを取得します.
     *
     * @param context コンテキスト
     * @return snonce
     */
    synchronized public String getSnonce(final Context context) {
        // The snonce is stored as given; saveSnonce does not encrypt it.
        return getSettings(context).getSnonce();
    }

    /**
     * KeyStoreが利用できるかどうか.
     *
     * @param context CONTEXT
     * @return true:利用可能.
     */
    public boolean isKeyStoreUsed(Context context) {
        SecurePrefs settings = this.getSettings(context);
        // Reads the stored flag only; it does not check the KeyStore itself.
        return settings.isKeyStoreUsed();
    }

    /**
     * UserInfoを取得します.
     *
     * @param context コンテキスト
     * @return UserInfo
     */
    synchronized public UserInfoObject getUserInfo(final Context context) {
        // Uses the current login id; no login gives null with a warning.
        String loginYidString = getLoginYid(context);
        if (TextUtils.isEmpty(loginYidString)) {
            Logger.warn(LOG_TAG, "Failed to load UserInfo. Please login.");
            return null;
        }
        return getUserInfoForYid(context, loginYidString);
    }

    /**
     * UserInfoを取得します.
     *
     * @param context コンテキスト
     * @param yid     取得するUserInfoに紐づくリーダーID
     * @return UserInfo
     */
    synchronized public UserInfoObject getUserInfoForYid(Context context, String yid) {
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to load UserInfo. YID is empty.");
            return null;
        }

        // User info lives in the session-token slot as encrypted JSON, written by
        // saveUserInfoForYid.
        SessionPrefs userStorage = getStorageForYid(context, yid);
        String encryptedSessionToken = userStorage.getSessionToken();
        if (TextUtils.isEmpty(encryptedSessionToken)) {
            return null;
        }

        String userInfoString;
        byte[] secretKey = getSecretKeyBytes(context);
        try {
            userInfoString = CipherUtils.decryptWithIv(encryptedSessionToken, secretKey);
        } catch (BadPaddingException e2) {
            Logger.warn(LOG_TAG, "Failed to load UserInfo. Secret key is invalid.");
            // A key mismatch removes the stored user info before returning null.
            deleteUserInfo(context, yid);
            return null;
        }
        Gson gson = new Gson();
        // Gson turns the decrypted JSON back into UserInfoObject, mirroring the toJson call on
        // save.
        return gson.fromJson(userInfoString, UserInfoObject.class);
    }

    /**
     * V1SharedTokenを取得します.
     *
     * @param context コンテキスト
     * @return V1SharedToken
     */
    synchronized public String getV1SharedIdToken(final Context context) {
        SecurePrefs settings = getSettings(context);
        // Shared id tokens live in settings, not in any account's storage.
        String v1SharedIdToken = settings.getV1SharedIdToken();
        if (TextUtils.isEmpty(v1SharedIdToken)) {
            return null;
        }
        byte[] secretKey = getSecretKeyBytes(context);
        try {
            return CipherUtils.decryptWithIv(v1SharedIdToken, secretKey);
        } catch (BadPaddingException e2) {
            Logger.warn(LOG_TAG, "Failed to load v1SharedIdToken. Secret key is invalid.");
            // An undecryptable token is removed so later reads return null at once.
            deleteV1SharedIdToken(context);
        }
        return null;
    }

    /**
     * V2SharedTokenを取得します.
     *
     * @param context コンテキスト
     * @return V2SharedToken
     */
    synchronized public String getV2SharedIdToken(final Context context) {
        SecurePrefs settings = getSettings(context);
        // Same flow as getV1SharedIdToken but for the second shared token slot.
        String v2SharedIdToken = settings.getV2SharedIdToken();
        if (TextUtils.isEmpty(v2SharedIdToken)) {
            return null;
        }
        byte[] secretKey = getSecretKeyBytes(context);
        try {
            return CipherUtils.decryptWithIv(v2SharedIdToken, secretKey);
        } catch (BadPaddingException e2) {
            Logger.warn(LOG_TAG, "Failed to load v2SharedIdToken. Secret key is invalid.");
            // An undecryptable token is removed so later reads return null at once.
            deleteV2SharedIdToken(context);
        }
        return null;
    }

    /**
     * ログインを成功したリーダーIDと accountKeyを保存します.
     *
     * @param context コンテキスト
     */
    public void addLoginYidAccountKey(final Context context, final String yid) {
        // Rejects an empty id before writing anything.
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to add loginYIDAccountKey. YID is empty.");
            return;
        }
        // 最後に正常ログインしたリーダーIDを保存
        saveLoginYid(context, yid);
        // Called for its side effect: registers an account key for the id if it has none, possibly
        // evicting another account; the returned key is not needed here.
        getSavedAccountKey(context, yid);
    }

    /**
     * 最新のバージョンに移行します
     */
    synchronized public void migrateData(Context context) {
        // Each step is a separate if rather than else-if, and the version is re-read after each,
        // so one call chains from any stored version upward; for example stored version 3 runs
        // steps 3, 4 and 5 in order. This relies on each step advancing the stored version.
        SecurePrefs settings = getSettings(context);
        int version = settings.getVersion();
        int targetVersion = settings.getTargetVersion();

        // Already at the target, so no step runs and nothing is logged.
        if (version == targetVersion) {
            return;
        }

        Logger.info(LOG_TAG, "Migration version : " + version);

        if (version == 0) {
            migrateV0(context);
            version = settings.getVersion();
            Logger.info(LOG_TAG, "Data migration completed from 0 to 1");
        }
        if (version == 1) {
            migrateV1(context);
            version = settings.getVersion();
            Logger.info(LOG_TAG, "Data migration completed from 1 to 2");
        }
        if (version == 2) {
            migrateV2(context);
            version = settings.getVersion();
            Logger.info(LOG_TAG, "Data migration completed from 2 to 3");
        }
        if (version == 3) {
            migrateV3(context);
            version = settings.getVersion();
            Logger.info(LOG_TAG, "Data migration completed from 3 to 4");
        }
        if (version == 4) {
            migrateV4(context);
            version = settings.getVersion();
            Logger.info(LOG_TAG, "Data migration completed from 4 to 5");
        }
        if (version == 5) {
            migrateV5(context);
            version = settings.getVersion();
            Logger.info(LOG_TAG, "Data migration completed from 5 to 6");
        }
        // Completion is logged only when the chain actually reached the target.
        if (version == targetVersion) {
            Logger.info(LOG_TAG, "DataStorage migration completed!!");
        }
    }

    /**
     * 使用するリーダーIDのリストを保存します.
     */
    private void saveLoginYidListString(Context context, String loginYidListString) {
        // Stores the account-key map text encrypted under the shared key; null is refused, but an
        // empty string is encrypted and stored.
        if (null == loginYidListString) {
            Logger.warn(LOG_TAG,
                    "Failed to save loginYIDListString. loginYIDListString is null.");
            return;
        }

        SecurePrefs settings = getSettings(context);
        byte[] secretKey = getSecretKeyBytes(context);

        // 保存データ暗号化
        String encryptedUserYidList = CipherUtils.encryptToBase64(loginYidListString, secretKey);
        settings.saveEncryptedLoginYidList(encryptedUserYidList);
    }

    /**
     * 使用するリーダーIDのリストを保存します.
     */
    private void saveLoginYidList(Context context, List<String> loginYidList) {
        // Writes the comma-joined form to the same slot; for example [a, b] is stored as the
        // encryption of "a,b". Only migrateV3 uses this form.
        if (null == loginYidList) {
            Logger.warn(LOG_TAG, "Failed to save loginYIDList. loginYIDList is null.");
            return;
        }

        SecurePrefs settings = getSettings(context);

        byte[] secretKey = getSecretKeyBytes(context);
        // 保存データ暗号化
        String encryptedUserYidList = CipherUtils.encryptToBase64(TextUtils.join(",", loginYidList), secretKey);
        settings.saveEncryptedLoginYidList(encryptedUserYidList);
    }

    /**
     * KeyStoreによる鍵の暗号化を行います.
     *
     * @param context CONTEXT
     */
    public void encryptSecretKeyWithKeyStore(Context context) {
        // Wraps the current key, loading or generating it first if needed, with the KeyStore
        // cipher and stores it; this is how a freshly generated key gets saved.
        SecureCipher secureCipher = SecureCipherHolder.getCipher(context);
        byte[] key = getSecretKeyBytes(context);
        String encryptKey = null;
        try {
            encryptKey = CipherUtils.encryptBytes(key, secureCipher);
        } catch (YConnectSecureException e1) {
            Logger.error(LOG_TAG, "Failed to encrypt the SecretKey.");

            // 暗号化失敗時のエラーを送信
            String clientId = YJLoginManager.getInstance().getClientId();
            if (!TextUtils.isEmpty(clientId)) {
                AnalyticsTracker analyticsTracker = new AnalyticsTracker(context, clientId);
                analyticsTracker.trackEvent("encryptLocaleKey_error", e1.getMessage());
            }

            // On failure the stored key is removed, which makes isEncryptionReady return false.
            SecurePrefs settings = getSettings(context);
            settings.removeEncryptedSecretKey();
            return;
        }
        SecurePrefs settings = this.getSettings(context);
        settings.saveEncryptedSecretKey(encryptKey);
        Logger.verbose(LOG_TAG, "Complete encrypt SecretKey by KeyStore.");
    }

    /**
     * ログイン中のリーダーIDを保存します.
     *
     * @param context コンテキスト
     */
    synchronized public void saveLoginYid(final Context context, final String yid) {
        // Rejects an empty id so a blank value is never stored as the login id.
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to save login YID. YID is empty.");
            return;
        }
        SecurePrefs settings = getSettings(context);
        byte[] secretKey = getSecretKeyBytes(context);
        // Encrypted with the shared key, the form getLoginYid decrypts.
        String encrypted = CipherUtils.encryptToBase64(yid, secretKey);
        settings.saveEncryptedLoginYid(encrypted);
    }

    /**
     * アクセストークンを保存します.
     *
     * @param context     コンテキスト
     * @param yid         アクセストークンを保存するリーダーID
     * @param accessToken アクセストークンオブジェクト
     */
    synchronized public void saveAccessToken(Context context, String yid,
                                             AccessToken accessToken) {
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to save AccessToken. YID is empty.");
            return;
        }
        if (accessToken == null) {
            Logger.warn(LOG_TAG, "Failed to save AccessToken. token is null.");
            return;
        }

        // Rejects an empty id or null token before touching storage.
        SessionPrefs loginStorage = getStorageForYid(context, yid);

        byte[] secretKey = getSecretKeyBytes(context);
        String encryAccessToken = CipherUtils.encryptToBase64(accessToken.getAccessToken(),
                secretKey);
        String refreshToken = accessToken.getRefreshToken();
        long expiration = accessToken.getExpiration();
        String encryRefreshToken = null;
        // An empty refresh token is stored as null, which getAccessTokenForYid reads back as
        // having no refresh token.
        if (!TextUtils.isEmpty(refreshToken)) {
            encryRefreshToken = CipherUtils.encryptToBase64(refreshToken,
                    secretKey);
        }
        // Only the token strings are encrypted; the expiration is kept as a plain number.
        AccessToken token = new AccessToken(encryAccessToken, expiration, encryRefreshToken);
        loginStorage.saveToken(token);
    }

    /**
     * すべてのトークンを削除します.
     *
     * @param context コンテキスト
     */
    synchronized public void deleteAllTokens(final Context context) {
        // Per-account data is cleared while the id lists can still be read; clearSettings runs
        // last.
        deleteAllIdTokens(context);
        deleteAllAccessTokens(context);
        clearSettings(context);
    }

    /**
     * FIDO1.0認証履歴(リスト)を保存します.
     *
     * @param context コンテキスト
     */
    synchronized public void saveFidoLogList(Context context, FidoLogList fidoLogList) {
        // Overwrites the whole stored list; fidoLogList must not be null, since toString is called
        // on it.
        SecurePrefs settings = getSettings(context);
        String fidoLogListString = fidoLogList.toString();
        settings.saveFidoLogList(fidoLogListString);
    }

    /**
     * Not synchronized, unlike most other writers here.
     */
    public void clearSettings(Context context) {
        SecurePrefs settings = getSettings(context);
        settings.clear();
    }

    /**
     * IDトークンを保存します.
     *
     * @param context           コンテキスト
     * @param yid               IDトークンを保存するリーダーID
     * @param idTokenString IDトークン
     */
    synchronized public void saveIdTokenString(Context context, String yid,
                                               String idTokenString) {
        // Both the id and the token must be non-empty; either check failing logs and returns
        // without writing.
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to save IdTokenString. YID is empty.");
            return;
        }
        if (TextUtils.isEmpty(idTokenString)) {
            Logger.warn(LOG_TAG, "Failed to save idTokenString. idTokenString is null.");
            return;
        }
        SessionPrefs userStorage = getStorageForYid(context, yid);
        byte[] secretKey = getSecretKeyBytes(context);
        String encryptedValue = CipherUtils.encryptToBase64(idTokenString, secretKey);
        // Saved in the refresh-token slot, which getIdTokenStringForYid reads.
        userStorage.saveRefreshToken(encryptedValue);
    }

    /**
     * IDトークンを削除します.
     *
     * @param context コンテキスト
     * @param yid     削除するIDトークンに紐づくリーダーID
     */
    synchronized public void deleteIdToken(final Context context, final String yid) {
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to delete IdToken. YID is empty.");
            return;
        }
        // Clears the legacy keys of the account-key storage.
        getStorageForYid(context, yid).clearLegacyKeys();
    }

    /**
     * ログイン中のリーダーIDのIDトークンを削除します.
     *
     * @param context コンテキスト
     */
    synchronized public void deleteIdTokenString(Context context) {
        // ログイン中のリーダーIDを取得する
        String loginYidString = getLoginYid(context);
        // Without a logged-in id there is nothing to delete.
        if (TextUtils.isEmpty(loginYidString)) {
            Logger.warn(LOG_TAG, "Failed to delete IdTokenString. Please login.");
            return;
        }
        deleteIdTokenStringForYid(context, loginYidString);
    }

    /**
     * IDトークンを削除します.
     *
     * @param context コンテキスト
     * @param yid     削除するIDトークンに紐づくリーダーID
     */
    synchronized public void deleteIdTokenStringForYid(Context context, String yid) {
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to delete IdTokenString. YID is empty.");
            return;
        }
        SessionPrefs userStorage = getStorageForYid(context, yid);
        // Removes the refresh-token slot, where the id token string lives.
        userStorage.removeRefreshToken();
    }

    /**
     * ログイン中のリーダーIDを削除します.
     *
     * @param context コンテキスト
     */
    synchronized public void deleteLoginYid(Context context, String loginYid) {
        // Rejects an empty id before reading the list.
        if (TextUtils.isEmpty(loginYid)) {
            Logger.warn(LOG_TAG, "Failed to delete login yid. YID is empty.");
            return;
        }

        // 該当するリーダーIDをリストから削除する
        List<String> loginYidList = getLoginYidList(context);
        // Finds the stored spelling of the id ignoring case, so "ABC" matches a saved "abc".
        String tempUid = CaseInsensitiveLookup.find(loginYidList, loginYid);
        if (tempUid != null) {
            // Re-reads the raw map text because getLoginYidList returned only the ids, not their
            // account keys.
            String loginYidListString = getLoginYidListString(context);
            AccountKeyMap accountKeyMap = new AccountKeyMap(loginYidListString);
            accountKeyMap.remove(tempUid);
            // Only the map entry goes; the account's storage is left in place.
            saveLoginYidListString(context, accountKeyMap.toString());

            // Later comparisons use the stored spelling when one was found.
            loginYid = tempUid;
        }

        // 対象リーダーIDがログイン中リーダーIDの場合はログイン中フラグを削除する
        String loginYidString = getLoginYid(context);

        // The login id is cleared only when it matches the removed id ignoring case.
        if (loginYid.equalsIgnoreCase(loginYidString)) {
            getSettings(context).removeLoginYid();
        }
    }

    /**
     * snonceを保存します.
     *
     * @param context コンテキスト
     * @param snonce  snonce
     */
    synchronized public void saveSnonce(Context context, String snonce) {
        // An empty snonce is refused and the stored one is kept.
        if (TextUtils.isEmpty(snonce)) {
            Logger.warn(LOG_TAG, "Failed to save snonce. snonce is null.");
            return;
        }
        getSettings(context).saveSnonce(snonce);
    }

    /**
     * ログイン中のリーダーIDを削除します.
     *
     * @param context コンテキスト
     */
    synchronized public void deleteLoginYidFromList(Context context, String loginYid) {
        // Follows the same steps as deleteLoginYid.
        if (TextUtils.isEmpty(loginYid)) {
            Logger.warn(LOG_TAG, "Failed to delete login yid. YID is empty.");
            return;
        }
        // 該当するリーダーIDをリストから削除する
        List<String> loginYidList = getLoginYidList(context);
        // Finds the stored spelling of the id ignoring case.
        String tempUid = CaseInsensitiveLookup.find(loginYidList, loginYid);
        if (tempUid != null) {
            AccountKeyMap accountKeyMap = new AccountKeyMap(getLoginYidListString(context));
            accountKeyMap.remove(tempUid);
            // The account-key map is written back in the same format getLoginYidList reads.
            saveLoginYidListString(context, accountKeyMap.toString());
            loginYid = tempUid;
        }

        // 対象リーダーIDがログイン中リーダーIDの場合はログイン中フラグを削除する
        String loginYidString = getLoginYid(context);
        // The login id is cleared only when it matches ignoring case.
        if (loginYid.equalsIgnoreCase(loginYidString)) {
            getSettings(context).removeLoginYid();
        }
    }

    /**
     * 暗号化の有効/無効をセットします.
     *
     * @param context CONTEXT
     * @param enabled true:暗号化する.
     */
    public void setEncryptionEnabled(Context context, boolean enabled) {
        SecurePrefs settings = getSettings(context);
        // Only the flag is stored; isEncryptionReady also requires a stored encrypted key.
        settings.setEncryptionEnabled(enabled);
    }

    /**
     * UserInfoを削除します.
     *
     * @param context コンテキスト
     * @param yid     削除するUserInfoに紐づくリーダーID
     */
    synchronized public void deleteUserInfo(Context context, String yid) {
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to delete UserInfo. YID is empty.");
            return;
        }
        SessionPrefs userStorage = getStorageForYid(context, yid);
        // Removes the session-token slot, where encrypted user info is kept.
        userStorage.removeSessionToken();
    }

    /**
     * UserInfoを保存します.
     *
     * @param context        コンテキスト
     * @param yid            UserInfoに紐づくリーダーID
     * @param userInfoObject UserInfo
     */
    synchronized public void saveUserInfoForYid(Context context, String yid,
                                                UserInfoObject userInfoObject) {
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to save UserInfo. YID is empty.");
            return;
        }
        if (userInfoObject == null) {
            Logger.warn(LOG_TAG, "Failed to save userInfoObject. userInfoObject is null.");
            return;
        }
        // The user info is turned into JSON by Gson, encrypted with the shared key and stored in
        // the session-token slot.
        SessionPrefs userStorage = getStorageForYid(context, yid);
        Gson gson = new Gson();
        byte[] secretKey = getSecretKeyBytes(context);
        String encryptedSessionToken = CipherUtils.encryptToBase64(gson.toJson(userInfoObject),
                secretKey);
        userStorage.saveSessionToken(encryptedSessionToken);
    }

    /**
     * V1SharedIdTokenを削除します.
     *
     * @param context コンテキスト
     */
    synchronized public void deleteV1SharedIdToken(Context context) {
        SecurePrefs settings = getSettings(context);
        settings.removeV1SharedIdToken();
    }

    /**
     * UserInfoを保存します.
     *
     * @param context        コンテキスト
     * @param userInfoObject UserInfo
     */
    synchronized public void saveUserInfo(Context context, UserInfoObject userInfoObject) {
        // Uses the current login id; no login means nothing is saved.
        String yid = getLoginYid(context);
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to save UserInfo. Please login.");
            return;
        }
        if (userInfoObject == null) {
            Logger.warn(LOG_TAG, "Failed to save userInfoObject. userInfoObject is null.");
            return;
        }
        saveUserInfoForYid(context, yid, userInfoObject);
    }

    /**
     * V2SharedIdTokenを削除します.
     *
     * @param context コンテキスト
     */
    synchronized public void deleteV2SharedIdToken(Context context) {
        SecurePrefs settings = getSettings(context);
        // Clears the second shared token slot in settings.
        settings.removeV2SharedIdToken();
    }

    /**
     * V1SharedIdTokenを保存します.
     *
     * @param context           コンテキスト
     * @param v1sharedIdToken 保存するV1SharedIdToken
     */
    synchronized public void saveV1SharedIdToken(Context context, String v1sharedIdToken) {
        if (TextUtils.isEmpty(v1sharedIdToken)) {
            Logger.warn(LOG_TAG, "Failed to save v1SharedIdToken. v1SharedIdToken is null.");
            return;
        }
        // Stored encrypted under the shared key in settings.
        byte[] secretKey = getSecretKeyBytes(context);
        String encryptedValue = CipherUtils.encryptToBase64(v1sharedIdToken, secretKey);
        getSettings(context).saveV1SharedIdToken(encryptedValue);
    }

    /**
     * V2SharedIdTokenを保存します.
     *
     * @param context           コンテキスト
     * @param v2sharedIdToken 保存するV2SharedIdToken
     */
    synchronized public void saveV2SharedIdToken(Context context, String v2sharedIdToken) {
        if (TextUtils.isEmpty(v2sharedIdToken)) {
            Logger.warn(LOG_TAG, "Failed to save v2SharedIdToken. v2SharedIdToken is null.");
            return;
        }
        // Stored encrypted under the shared key in settings.
        byte[] secretKey = getSecretKeyBytes(context);
        String encryptedValue = CipherUtils.encryptToBase64(v2sharedIdToken, secretKey);
        getSettings(context).saveV2SharedIdToken(encryptedValue);
    }

    /**
     * FIDO認証履歴を保存します.
     *
     * @param context コンテキスト
     * @param yid     リーダーID
     * @param fidoLog FIDO1.0認証履歴
     */
    synchronized public void saveFidoLog(Context context, String yid, FidoLogList.FidoLog fidoLog) {
        // Reads, changes and rewrites the whole log list: an absent list starts empty, the entry
        // under the account key is replaced, and the full list is saved.
        String accountKey = this.getSavedAccountKey(context, yid);
        FidoLogList fidoLogList = getFidoLogList(context);
        if (fidoLogList == null) {
            fidoLogList = new FidoLogList();
        }
        fidoLogList.put(accountKey, fidoLog);
        saveFidoLogList(context, fidoLogList);
    }

    /**
     * Resolves an id to its account key from the decrypted map, matching the id ignoring case; for
     * example with Abc mapped to k1, "abc" gives k1, while "xyz" finds nothing and gets a new key
     * from addAccountKey, which is also saved.
     */
    public String getSavedAccountKey(Context context, String yid) {
        if (TextUtils.isEmpty(yid)) {
            Logger.warn(LOG_TAG, "Failed to get savedAccountKey. YID is empty.");
            return null;
        }
        String list = getLoginYidListString(context);
        AccountKeyMap accountKeyMap = new AccountKeyMap(list);
        List<String> keys = accountKeyMap.getKeys();
        String key = CaseInsensitiveLookup.find(keys, yid);
        String storageName = accountKeyMap.getAccountName(key);
        // 未登録のYIDには新しいアカウントキーを割り当てる
        return TextUtils.isEmpty(storageName) ? addAccountKey(context, yid, accountKeyMap) : storageName;
    }

    private synchronized String addAccountKey(Context context, String yid,
                                              AccountKeyMap accountKeyMap) {
        // With maxAccounts 1 and a map holding only a, adding b makes the size 2, which exceeds 1,
        // so the entry returned by getFirstKey is removed and its storage cleared before the map
        // is saved.
        String accountKey = generateUuid();
        accountKeyMap.addAccount(yid, accountKey);
        if (accountKeyMap.size() > maxAccounts) {
            String remove = accountKeyMap.getFirstKey();
            accountKeyMap.remove(remove);
            this.deleteAccountStorage(context, remove);
        }
        // Saving the map makes the new key visible to later getSavedAccountKey calls.
        saveLoginYidListString(context, accountKeyMap.toString());
        return accountKey;
    }

    public int getTargetVersion(Context context) {
        // The version migrateData upgrades toward.
        return getSettings(context).getTargetVersion();
    }
}
