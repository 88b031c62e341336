/*
 * Serves as the base for preference stores that keep string and long values in one
 * SharedPreferences file, some of them encrypted with CipherUtils. A subclass must call open
 * before any other method, because every accessor goes through the prefs field that open sets. The
 * static copy helpers read from another instance and write into an Editor supplied by the caller,
 * so many copies can be batched and applied once. Each single-value write or removal applies its
 * own editor.
 */
package app.prefs2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.util.Iterator;

import javax.crypto.BadPaddingException;

import app.security.CipherUtils;

public abstract class EncryptedPrefsBase {
    /**
     * Null until open runs.
     */
    SharedPreferences prefs;

    static String getStringWithFallback(EncryptedPrefsBase prefs, String key, String fallback) {
        // Only a null result switches to the fallback key. A stored empty string is returned as it
        // is.
        String val = prefs.getRawString(key);
        if(val == null && fallback != null) {
            val = prefs.getRawString(fallback);
        }

        return val;
    }

    static void copyLongWithFallback(Editor to, EncryptedPrefsBase from, String key, String fallback) {
        // -1 marks a missing value, so a stored -1 also counts as missing and is not copied.
        long val = from.prefs.getLong(key, -1L);
        if(val == -1L && fallback != null) {
            val = from.prefs.getLong(fallback, -1L);
        }

        // When neither key holds a value, nothing is written and the target keeps whatever it
        // already had.
        if(val == -1L) {
            return;
        }

        to.putLong(key, val);
    }

    static void copyStringWithFallback(Editor to, EncryptedPrefsBase from, String key, String fallback) {
        // The value is written even when it is null. For a SharedPreferences editor, a null string
        // removes the key, so a source without the entry clears it in the target.
        to.putString(key, getStringWithFallback(from, key, fallback));
    }

    /**
     * An existing encrypted value and its iv are copied as stored. A plaintext fallback is
     * encrypted with a new iv.
     */
    static void copyEncryptedPair(Editor to, EncryptedPrefsBase from, String encryptedKey, String plaintextKey, String ivKey, byte[] secretKey) {
        String encrypted = from.getRawString(encryptedKey);
        String iv = from.getRawString(ivKey);
        // Example: with no encrypted value and "abc" under plaintextKey, the new ciphertext and
        // its iv are written. When both keys are empty, the empty or null plaintext is written
        // together with the stored iv.
        if(TextUtils.isEmpty(encrypted)) {
            encrypted = from.getRawString(plaintextKey);
            if(!TextUtils.isEmpty(encrypted)) {
                CipherUtils.CipherResult result = CipherUtils.encrypt(encrypted, secretKey);
                encrypted = result.getEncrypted();
                iv = result.getIv();
            }
        }

        to.putString(encryptedKey, encrypted);
        to.putString(ivKey, iv);
    }

    protected String decryptValue(String encryptedKey, String ivKey, byte[] secretKey) {
        String encrypted = this.getRawString(encryptedKey);
        if(TextUtils.isEmpty(encrypted)) {
            return null;
        } else {
            String iv = this.getRawString(ivKey);
            if(TextUtils.isEmpty(iv)) {
                return null;
            } else {
                String text = null;

                try {
                    // A wrong key or a corrupt value shows up as BadPaddingException. Other
                    // exceptions from decrypt are not caught here.
                    text = CipherUtils.decrypt(encrypted, iv, secretKey);
                } catch (BadPaddingException ignored) {
                    // a value that cannot be decrypted is treated as missing
                }

                // Null covers every failure above as well as an empty decrypted text, so callers
                // need only one check.
                return TextUtils.isEmpty(text)?null:text;
            }
        }
    }

    void removeKey(String key) {
        Editor editor = this.prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    public void clearAll() {
        Editor editor = this.prefs.edit();
        // Keys are removed one by one through a single editor, so all the removals take effect
        // together on apply.
        Iterator iterator = this.prefs.getAll().keySet().iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            editor.remove(key);
        }

        editor.apply();
    }

    void open(Context ctx, String preferenceName) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = ctx.getSharedPreferences(preferenceName, 0);
    }

    String getRawString(String key) {
        return this.prefs.getString(key, (String)null);
    }

    protected void encryptAndStore(String plaintext, byte[] secretKey, String key) {
        // With a null plaintext or a null key nothing is written, and any existing entry stays.
        if(plaintext != null && secretKey != null) {
            this.putRawString(key, CipherUtils.encryptToBase64(plaintext, secretKey));
        }
    }

    void putRawString(String key, String value) {
        Editor editor = this.prefs.edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously, but readers see the new value in memory at once.
        editor.apply();
    }
}
