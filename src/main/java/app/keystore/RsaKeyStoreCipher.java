/*
 * Encrypts and decrypts byte arrays with an RSA key held in the Android Keystore under a fixed
 * alias, and has a subclass create the pair when none exists. init must run first: it loads the
 * keystore with one retry, generates the pair if needed and sets the flag that encrypt and decrypt
 * check. Encryption uses the certificate's public key and decryption uses the private key.
 * Key-related failures delete the entry before a secure exception is thrown.
 */
package app.keystore;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.helpers.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import jp.co.weltalin.yconnect.security.keystore.YConnectSecureException;

abstract class RsaKeyStoreCipher implements SecureCipher {
    private static final String logTag = "a";

    /**
     * initKeyPair sets this whether or not key setup succeeded, and reset clears it, so it only
     * tells that init ran.
     */
    protected final AtomicBoolean initialized = new AtomicBoolean(false);
    protected KeyStore keyStore;
    protected Charset charset = Charset.forName("UTF-8");

    /**
     * Must create the pair under the same alias that encrypt, decrypt and deleteKey use;
     * initKeyPair reloads the keystore after calling it.
     */
    abstract protected void createKeyPair(Context context) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException;

    private void deleteKey() {
        Log.e(logTag, "deleteEntry");
        try {
            keyStore.deleteEntry("yahoojapanyconnect");
            keyStore.store(null);
        } catch (KeyStoreException | UnsupportedOperationException | IOException | NoSuchAlgorithmException | CertificateException e) {
            Logger.verbose(logTag, "Exception: " + e);
        }
    }

    /**
     * Returns false when the keystore could not be loaded or generation failed; an existing
     * certificate for the alias is reused as is.
     */
    private boolean initKeyPair(Context context) {
        loadKeyStore(true);

        boolean result = true;
        if (keyStore != null) {
            try {
                // YBackup用の鍵の生成
                if (keyStore.getCertificate("yahoojapanyconnect") == null) {
                    Logger.verbose(logTag, "Generate New RSA Key");
                    // reset drops any leftover entry and nulls keyStore, so the keystore must be
                    // loaded again after generation or later calls would have no instance.
                    reset();
                    createKeyPair(context);
                    loadKeyStore(true);
                } else {
                    Logger.verbose(logTag, "Use Loaded RSA Key");
                }
            } catch (NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                Logger.verbose(logTag, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        initialized.set(true);
        return result;
    }

    /**
     * With retry true, a failed load is tried once more with retry false, so at most two attempts
     * are made; if both fail, keyStore may stay null or unloaded.
     */
    private void loadKeyStore(boolean retry) {
        try {
            if (keyStore == null)
                keyStore = KeyStore.getInstance("AndroidKeyStore");

            keyStore.load(null);
            Logger.verbose(logTag, "Keystore loaded");
        } catch (Exception e) {
            Logger.verbose(logTag, e.getMessage());
            // 例外発生時に一度だけリトライする。
            if (retry) {
                Logger.verbose(logTag, "Retry key loading.");
                loadKeyStore(false);
            }
        }
    }

    /**
     * Encoding, unrecoverable-key, invalid-key and keystore errors count as unrecoverable; any
     * other exception is passed on as recoverable with the key kept.
     */
    private void handleCryptoError(Exception e) throws YConnectSecureException {
        boolean isUnrecoverable =
                e instanceof UnsupportedEncodingException ||
                        e instanceof UnrecoverableKeyException ||
                        e instanceof InvalidKeyException ||
                        e instanceof KeyStoreException;
        throwSecureException(e, isUnrecoverable);
    }

    private void throwSecureException(Exception e, boolean isUnrecoverable) throws YConnectSecureException {
        Logger.verbose(logTag, "Exception: " + e);
        if (isUnrecoverable) {
            deleteKey();
        }
        // The flag lets callers tell a key already deleted above from a transient failure.
        throw new YConnectSecureException(e, isUnrecoverable);
    }

    @NonNull
    @Override
    public byte[] encrypt(@Nullable byte[] plain) throws YConnectSecureException {
        checkInitialized();

        if (plain == null) {
            throw new YConnectSecureException("data is null.");
        }

        try {
            Certificate cert = keyStore.getCertificate("yahoojapanyconnect");
            if (cert == null) {
                throw new YConnectSecureException("Certificate is not found");
            }
            PublicKey key = cert.getPublicKey();

            // CipherOutputStream runs the final cipher step on close, so the output is read only
            // after close; the secure exceptions thrown inside this try also pass through
            // handleCryptoError.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream encryptOutputStream = new CipherOutputStream(outputStream, cipher);
            encryptOutputStream.write(plain);
            encryptOutputStream.flush();
            encryptOutputStream.close();

            byte[] encrypted = outputStream.toByteArray();

            if (encrypted.length == 0) {
                throw new YConnectSecureException("encrypted data is empty");
            }
            return encrypted;
        } catch (Exception e) {
            handleCryptoError(e);
            // handleCryptoError always throws, so this line only meets the compiler's need for a
            // throw or return.
            throw new YConnectSecureException("Unknown Error.");
        }
    }

    @NonNull
    @Override
    public byte[] decrypt(@Nullable byte[] encrypted) throws YConnectSecureException {
        checkInitialized();

        if (encrypted == null) {
            throw new YConnectSecureException("data is null.");
        }

        try {
            // The key is read with no password; a missing entry yields null, which cipher.init
            // rejects as an invalid key, deleting the entry.
            PrivateKey key = (PrivateKey) keyStore.getKey("yahoojapanyconnect", null);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherInputStream decryptInputStream = new CipherInputStream(new ByteArrayInputStream(encrypted), cipher);
            byte[] buffer = new byte[8192];
            int size;
            while ((size = decryptInputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, size);
            }
            decryptInputStream.close();
            byte[] decrypted = outputStream.toByteArray();
            // Empty output is an error, so an empty plaintext encrypts but cannot be decrypted
            // back.
            if (decrypted.length == 0) {
                throw new YConnectSecureException("decrypted data is empty");
            }
            return decrypted;
        } catch (Exception e) {
            handleCryptoError(e);
            throw new YConnectSecureException("Unknown Error.");
        }
    }

    @Override
    public boolean init(Context context) {
        long start = SystemClock.elapsedRealtime();
        boolean ret = initKeyPair(context);
        Logger.verbose(logTag, "init " + (SystemClock.elapsedRealtime() - start) + "[ms]");
        return ret;
    }

    protected void checkInitialized() throws YConnectSecureException {
        if (!initialized.get()) {
            throw new YConnectSecureException("YConnectSecure is not initialized");
        }
    }

    /**
     * keyStore must be non-null here, since deleteKey uses it directly; afterwards init must run
     * again before encrypt or decrypt work.
     */
    void reset() {
        deleteKey();
        initialized.set(false);
        keyStore = null;
    }
}
