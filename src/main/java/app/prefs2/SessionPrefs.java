/*
 * Stores one user's session values in SharedPreferences: an access token with its expiry and a
 * companion entry, a refresh token and a session token. It also moves older entries into the
 * current key scheme. The constructor chooses one of two layouts: a separate file per bxid with
 * bare key names, or one shared file in which every key ends in "_" plus bxid. The five key fields
 * hold the resulting names. The migrate methods read fixed bare key names, some with a fallback to
 * plain legacy names, and each writes through one editor per call.
 */
package app.prefs2;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import javax.crypto.BadPaddingException;

import app.security.CipherUtils;
import app.security.CookieHelper;
import auth.yconnect.AccessToken;

public class SessionPrefs extends EncryptedPrefsBase {
    /**
     * Empty in the per-user layout and "_" + bxid in the shared layout. clearIfLoggedOut uses it
     * to tell the two layouts apart.
     */
    private String suffix;
    private String expiryKey;
    private String tokenKey;
    private String idTokenKey;
    private String refreshKey;
    private String sessionKey;

    public SessionPrefs(Context ctx, String bxid) {
        // Migration value 1 selects the per-user layout.
        this(ctx, bxid, 1);
    }

    private void saveDeviceEncryptedPair(Context ctx, byte[] secretKey, Editor editor) {
        // Writes into the caller's editor without applying it, so the caller's apply commits this
        // pair together with its other edits. An empty cookie writes nothing and leaves any stored
        // pair in place.
        String cookie = CookieHelper.getServiceCookie(ctx);
        if(!TextUtils.isEmpty(cookie)) {
            CipherUtils.CipherResult result = CipherUtils.encrypt(cookie, secretKey);
            editor.putString("a823c02f8ae390d0083aa8687e8f1588d7a61dd59e52d18eccd26ff5cee42b4a", result.getIv());
            editor.putString("d7ea98732e254f78198222d0ad92b1f7d48c7a57f0e8a46207f43a9aaa96f6f7", result.getEncrypted());
        }
    }

    private void openForUser(Context ctx, String bxid) {
        // The file name uses the lowercased bxid, so ids that differ only in case share one file.
        // bxid must not be null here.
        String name = "YConnectSecret4" + bxid.toLowerCase();
        this.open(ctx, name);
        // With no suffix, the keys are the bare names, the same names that migrateFrom reads.
        this.suffix = "";
        this.expiryKey = "bd6ac3e0466617f17c2f166c93f687b9ca733f0fa788b7292c73c016dfc44d33" + this.suffix;
        this.tokenKey = "60deb2098e8f80def80e84adb7938f6526478a8d8d9ee2452bc2f674a3150771" + this.suffix;
        this.idTokenKey = "9d94f08cda304f433b319faff2d3b05608dcf0f208a70107c6c3ca4c8eca4b3b" + this.suffix;
        this.refreshKey = "e0d6155a8a711dd59abbff34efe3d1a7bd387240af5d1c99b3ff47c7f22dd1a0" + this.suffix;
        this.sessionKey = "f71be584c3a235564a702e9653974105cfa19f31036ae15f578a752d60b8ce58" + this.suffix;
    }

    private void openWithSuffix(Context ctx, String bxid) {
        String name = "d9e396d683af4a394e2a36d34b930c071eb653395296d6b204e893b76941728";
        this.open(ctx, name);
        // bxid is used as given, not lowercased. Example: bxid "AbC" gives keys ending in "_AbC"
        // inside the shared file.
        this.suffix = "_" + bxid;
        this.expiryKey = "bd6ac3e0466617f17c2f166c93f687b9ca733f0fa788b7292c73c016dfc44d33" + this.suffix;
        this.tokenKey = "60deb2098e8f80def80e84adb7938f6526478a8d8d9ee2452bc2f674a3150771" + this.suffix;
        this.idTokenKey = "9d94f08cda304f433b319faff2d3b05608dcf0f208a70107c6c3ca4c8eca4b3b" + this.suffix;
        this.refreshKey = "e0d6155a8a711dd59abbff34efe3d1a7bd387240af5d1c99b3ff47c7f22dd1a0" + this.suffix;
        this.sessionKey = "f71be584c3a235564a702e9653974105cfa19f31036ae15f578a752d60b8ce58" + this.suffix;
    }

    public SessionPrefs(Context ctx, String bxid, int migration) {
        // Any value other than 2 selects the per-user layout.
        if(migration == 2) {
            this.openWithSuffix(ctx, bxid);
        } else {
            this.openForUser(ctx, bxid);
        }

    }

    public void clearLegacyToken() {
        Editor editor = this.prefs.edit();
        // migrateLegacyValues stores the re-encrypted cookie value under this same key.
        editor.remove("a66675c5c30cf16210461afc87dc495c3279ba81cf491256dfd30e104201603c");
        editor.apply();
    }

    public void migrateFrom(SessionPrefs from) {
        Editor editor = this.prefs.edit();
        // Reads the bare key names, which match a source opened in the per-user layout. Writes go
        // to this instance's keys, which carry the suffix in the shared layout.
        long exp = from.prefs.getLong("bd6ac3e0466617f17c2f166c93f687b9ca733f0fa788b7292c73c016dfc44d33", -1L);
        // A missing expiry is not written, so the target keeps its own value.
        if(exp != -1L) {
            editor.putLong(this.expiryKey, exp);
        }

        String plaintext = from.getRawString("60deb2098e8f80def80e84adb7938f6526478a8d8d9ee2452bc2f674a3150771");
        // Empty or missing values are skipped rather than copied, so they never overwrite the
        // target. The source's entries are left in place.
        if(!TextUtils.isEmpty(plaintext)) {
            editor.putString(this.tokenKey, plaintext);
        }

        plaintext = from.getRawString("9d94f08cda304f433b319faff2d3b05608dcf0f208a70107c6c3ca4c8eca4b3b");
        if(!TextUtils.isEmpty(plaintext)) {
            editor.putString(this.idTokenKey, plaintext);
        }

        plaintext = from.getRawString("e0d6155a8a711dd59abbff34efe3d1a7bd387240af5d1c99b3ff47c7f22dd1a0");
        if(!TextUtils.isEmpty(plaintext)) {
            editor.putString(this.refreshKey, plaintext);
        }

        plaintext = from.getRawString("f71be584c3a235564a702e9653974105cfa19f31036ae15f578a752d60b8ce58");
        if(!TextUtils.isEmpty(plaintext)) {
            editor.putString(this.sessionKey, plaintext);
        }

        editor.apply();
    }

    public boolean hasNoRefreshToken() {
        // True both when the refresh token is missing and when it is empty.
        return TextUtils.isEmpty(this.getRefreshToken());
    }

    public void saveToken(AccessToken accessToken) {
        // All entries go through one editor, so the token and its expiry are applied together.
        Editor editor = this.prefs.edit();
        editor.putString(this.tokenKey, accessToken.getAccessToken());
        editor.putLong(this.expiryKey, accessToken.getExpiration());
        String refreshToken = accessToken.getRefreshToken();
        // An empty value leaves the entry already stored under idTokenKey unchanged.
        if(!TextUtils.isEmpty(refreshToken)) {
            editor.putString(this.idTokenKey, refreshToken);
        }

        editor.apply();
    }

    public void saveRefreshToken(String refreshToken) {
        // putRawString applies its own editor, and a null value removes the key.
        this.putRawString(this.refreshKey, refreshToken);
    }

    public void saveSessionToken(String accessToken) {
        this.putRawString(this.sessionKey, accessToken);
    }

    public void clearToken() {
        // The refresh and session tokens are kept, so after this call hasNoRefreshToken still
        // returns false if a refresh token was stored.
        Editor editor = this.prefs.edit();
        editor.remove(this.tokenKey);
        editor.remove(this.expiryKey);
        editor.remove(this.idTokenKey);
        editor.apply();
    }

    public void clearLegacyKeys() {
        Editor editor = this.prefs.edit();
        editor.remove("f029e50fcd09f511f8ca991cde2a36568dd18f8e021939e4ddbd46079e021e06");
        editor.remove("4275d71e90f7f09f9dcbba2aeeaafb3f30576780bc4d5419ff086d1c6f02a654");
        editor.remove("d0ff38a5a108b12391a2d8204e743588ead575783542d2e561b39e25ac154e46");
        editor.remove("nonce");
        editor.remove("dd7a946de80abf41797036335be60bf207f3262c6429f4993005d91f174ecf07");
        editor.remove("3df05ba6053db552571d26c662c79f7363a804a352f6e0187c1d9a9382cdbaae");
        editor.apply();
    }

    public void removeRefreshToken() {
        this.removeKey(this.refreshKey);
    }

    public void clearAllTokens() {
        // Removes all five entries of this user's key set. In the shared layout, keys with other
        // suffixes stay.
        Editor editor = this.prefs.edit();
        editor.remove(this.expiryKey);
        editor.remove(this.tokenKey);
        editor.remove(this.idTokenKey);
        editor.remove(this.refreshKey);
        editor.remove(this.sessionKey);
        editor.apply();
    }

    public void removeSessionToken() {
        this.removeKey(this.sessionKey);
    }

    public AccessToken getToken() {
        String value = this.getRawString(this.tokenKey);
        // getToken returns null when the token is empty or the expiry is missing. The third entry
        // may be null and is passed through as it is.
        if(TextUtils.isEmpty(value)) {
            return null;
        } else {
            long expiry = this.prefs.getLong(this.expiryKey, -1L);
            if(expiry == -1L) {
                return null;
            } else {
                String idToken = this.getRawString(this.idTokenKey);
                return new AccessToken(value, expiry, idToken);
            }
        }
    }

    public String getRefreshToken() {
        return this.getRawString(this.refreshKey);
    }

    public String getUserId(byte[] secretKey) {
        // Looks up the hashed key first and the legacy name "user_id" second. The iv is found the
        // same way.
        String encrypted = getStringWithFallback(this, "f892c283def3e74235e163ec4fee54de34a0d5e3d7eb87b42189f413a0be6841", "user_id");
        if(TextUtils.isEmpty(encrypted)) {
            // A null or empty value is returned as read, without any attempt to decrypt it.
            return encrypted;
        } else {
            String iv = getStringWithFallback(this, "e9f569e1fcbe513b9320dc93f348e7ab9bf15ed949f2bfe9fd59f4ccce19a8c6", "iv_id_token");

            try {
                return CipherUtils.decrypt(encrypted, iv, secretKey);
            } catch (BadPaddingException ex) {
                // A value that fails to decrypt is reported as absent.
                return null;
            }
        }
    }

    public String getSessionToken() {
        return this.getRawString(this.sessionKey);
    }

    public void migrateEncryptedPrefs(Context ctx, EncryptedPrefsBase from, byte[] secretKey) {
        // Every copy below writes into this one editor and nothing is stored until the final
        // apply, so an exception part way through leaves this file unchanged.
        Editor editor = this.prefs.edit();
        // Each hashed key is filled from the same key in the source, or from its legacy plain name
        // if the source lacks it.
        copyStringWithFallback(editor, from, "4e60513eaf92e2958d0739df1c3957c12e6f2a24844147094a2ba3bac574b653", "iv_access_token");
        copyStringWithFallback(editor, from, "460cdf97911ec3e89b2c45d814c3b037f98066c298d02bfd1a52a458c5d7ad21", "iv_refresh_token");
        copyStringWithFallback(editor, from, "e9f569e1fcbe513b9320dc93f348e7ab9bf15ed949f2bfe9fd59f4ccce19a8c6", "iv_id_token");
        // For these encrypted pairs, a stored ciphertext and iv are copied as they are, while a
        // legacy plaintext is encrypted with secretKey.
        copyEncryptedPair(editor, from, "f85fec9e150311ad8316ccfe1c9d375219c3c03e8b16c7e81afaf99ecaeec527", "id_token_string", "775a52c0fb4aad4e3fa1b568ff8b6edb61192caecbf8552cf3873711fb69c8d3", secretKey);
        copyEncryptedPair(editor, from, "9af17d2ed3cda6380e134c1b097ef7b2cf7f034c021f8e20259049cf046b6c71", "user_info_json", "47b705993617d4f96073ec87b1d920baee27fadd4323690359ce79b85a7eb8e9", secretKey);
        copyStringWithFallback(editor, from, "4ba602b5a685df15fca8c6e049c0550bf668b431e9758e944b48f3e76bc3ecd4", "access_token");
        copyStringWithFallback(editor, from, "6c824634371a742476e06ef6565a7eb1dda8b2ee1aa7420029295215a3242c2f", "refresh_token");
        // If neither name holds a value, this long copy leaves the target key untouched, whereas a
        // string copy clears it.
        copyLongWithFallback(editor, from, "bd6ac3e0466617f17c2f166c93f687b9ca733f0fa788b7292c73c016dfc44d33", "access_token_exp");
        copyStringWithFallback(editor, from, "f029e50fcd09f511f8ca991cde2a36568dd18f8e021939e4ddbd46079e021e06", "iss");
        copyStringWithFallback(editor, from, "4275d71e90f7f09f9dcbba2aeeaafb3f30576780bc4d5419ff086d1c6f02a654", "aud");
        copyStringWithFallback(editor, from, "f892c283def3e74235e163ec4fee54de34a0d5e3d7eb87b42189f413a0be6841", "user_id");
        copyLongWithFallback(editor, from, "dd7a946de80abf41797036335be60bf207f3262c6429f4993005d91f174ecf07", "exp");
        copyLongWithFallback(editor, from, "3df05ba6053db552571d26c662c79f7363a804a352f6e0187c1d9a9382cdbaae", "iat");
        // This key has no legacy fallback name.
        copyStringWithFallback(editor, from, "nonce", (String)null);
        // Adds the cookie pair from CookieHelper to the same batch.
        this.saveDeviceEncryptedPair(ctx, secretKey, editor);
        editor.apply();
    }

    // Decrypts values stored under separate value/iv keys, stores them re-encrypted and drops the old entries.
    public void migrateLegacyValues(byte[] secretKey) {
        Editor e = this.prefs.edit();
        // All six pairs are decrypted before anything is written or removed. decryptValue returns
        // null for a pair that is missing, cannot be decrypted or decrypts to an empty text.
        String accessToken = this.decryptValue("4ba602b5a685df15fca8c6e049c0550bf668b431e9758e944b48f3e76bc3ecd4", "4e60513eaf92e2958d0739df1c3957c12e6f2a24844147094a2ba3bac574b653", secretKey);
        String refreshToken = this.decryptValue("6c824634371a742476e06ef6565a7eb1dda8b2ee1aa7420029295215a3242c2f", "460cdf97911ec3e89b2c45d814c3b037f98066c298d02bfd1a52a458c5d7ad21", secretKey);
        String idTokenString = this.decryptValue("f85fec9e150311ad8316ccfe1c9d375219c3c03e8b16c7e81afaf99ecaeec527", "775a52c0fb4aad4e3fa1b568ff8b6edb61192caecbf8552cf3873711fb69c8d3", secretKey);
        String userId = this.decryptValue("f892c283def3e74235e163ec4fee54de34a0d5e3d7eb87b42189f413a0be6841", "e9f569e1fcbe513b9320dc93f348e7ab9bf15ed949f2bfe9fd59f4ccce19a8c6", secretKey);
        String authenticationSubject = this.decryptValue("9af17d2ed3cda6380e134c1b097ef7b2cf7f034c021f8e20259049cf046b6c71", "47b705993617d4f96073ec87b1d920baee27fadd4323690359ce79b85a7eb8e9", secretKey);
        String cookieString = this.decryptValue("d7ea98732e254f78198222d0ad92b1f7d48c7a57f0e8a46207f43a9aaa96f6f7", "a823c02f8ae390d0083aa8687e8f1588d7a61dd59e52d18eccd26ff5cee42b4a", secretKey);
        // Each encryptAndStore applies its own editor, separate from e, and writes to a bare key
        // name with no suffix. A null value is skipped, so that target key keeps its earlier
        // value.
        this.encryptAndStore(accessToken, secretKey, "60deb2098e8f80def80e84adb7938f6526478a8d8d9ee2452bc2f674a3150771");
        this.encryptAndStore(refreshToken, secretKey, "9d94f08cda304f433b319faff2d3b05608dcf0f208a70107c6c3ca4c8eca4b3b");
        this.encryptAndStore(idTokenString, secretKey, "e0d6155a8a711dd59abbff34efe3d1a7bd387240af5d1c99b3ff47c7f22dd1a0");
        this.encryptAndStore(userId, secretKey, "d0ff38a5a108b12391a2d8204e743588ead575783542d2e561b39e25ac154e46");
        this.encryptAndStore(authenticationSubject, secretKey, "f71be584c3a235564a702e9653974105cfa19f31036ae15f578a752d60b8ce58");
        this.encryptAndStore(cookieString, secretKey, "a66675c5c30cf16210461afc87dc495c3279ba81cf491256dfd30e104201603c");
        // The removals are applied in one batch after all the reads above. A pair that decrypted
        // to null is removed as well.
        e.remove("4ba602b5a685df15fca8c6e049c0550bf668b431e9758e944b48f3e76bc3ecd4");
        e.remove("4e60513eaf92e2958d0739df1c3957c12e6f2a24844147094a2ba3bac574b653");
        e.remove("6c824634371a742476e06ef6565a7eb1dda8b2ee1aa7420029295215a3242c2f");
        e.remove("460cdf97911ec3e89b2c45d814c3b037f98066c298d02bfd1a52a458c5d7ad21");
        e.remove("f85fec9e150311ad8316ccfe1c9d375219c3c03e8b16c7e81afaf99ecaeec527");
        e.remove("775a52c0fb4aad4e3fa1b568ff8b6edb61192caecbf8552cf3873711fb69c8d3");
        e.remove("f892c283def3e74235e163ec4fee54de34a0d5e3d7eb87b42189f413a0be6841");
        e.remove("e9f569e1fcbe513b9320dc93f348e7ab9bf15ed949f2bfe9fd59f4ccce19a8c6");
        e.remove("9af17d2ed3cda6380e134c1b097ef7b2cf7f034c021f8e20259049cf046b6c71");
        e.remove("47b705993617d4f96073ec87b1d920baee27fadd4323690359ce79b85a7eb8e9");
        e.remove("d7ea98732e254f78198222d0ad92b1f7d48c7a57f0e8a46207f43a9aaa96f6f7");
        e.remove("a823c02f8ae390d0083aa8687e8f1588d7a61dd59e52d18eccd26ff5cee42b4a");
        e.apply();
    }

    public void removeLegacyKeys(byte[] secretKey) {
        Editor e = this.prefs.edit();
        // Removes the same six entries as clearLegacyKeys.
        e.remove("nonce");
        e.remove("d0ff38a5a108b12391a2d8204e743588ead575783542d2e561b39e25ac154e46");
        e.remove("f029e50fcd09f511f8ca991cde2a36568dd18f8e021939e4ddbd46079e021e06");
        e.remove("4275d71e90f7f09f9dcbba2aeeaafb3f30576780bc4d5419ff086d1c6f02a654");
        e.remove("dd7a946de80abf41797036335be60bf207f3262c6429f4993005d91f174ecf07");
        e.remove("3df05ba6053db552571d26c662c79f7363a804a352f6e0187c1d9a9382cdbaae");
        e.apply();
    }

    public void clearIfLoggedOut(byte[] secretKey) {
        // clear() empties the whole file. In the shared-file layout only this user's keys are
        // removed, so other users' entries stay.
        if(this.hasNoRefreshToken()) {
            // An empty suffix marks the per-user layout set up by openForUser, where the whole
            // file belongs to this bxid.
            if(TextUtils.isEmpty(this.suffix)) {
                this.prefs.edit().clear().apply();
            } else {
                this.clearAllTokens();
            }
        }

    }
}
