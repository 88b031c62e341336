/*
 * Static helpers for AES in CBC mode with PKCS5 padding. generateKey produces raw 256-bit key
 * bytes. encrypt returns the ciphertext together with the random IV the cipher chose, and decrypt
 * takes that same pair back with the same key. Checked crypto failures are wrapped in
 * CipherException, except BadPaddingException during decryption, which goes on to the caller.
 */
package jp.co.weltalin.yconnect.data.cipher;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.cipher.CipherParams;
import app.helpers.Logger;

public class AesCipher {

    private static final String TAG = "a";

    /**
     * @param key encoded of SecretKey.
     * @param param encrypted params.
     * @return decrypted data.
     * @throws BadPaddingException
     */
    public static byte[] decrypt(final byte[] key, final CipherParams param) throws BadPaddingException {
        final byte[] decrypted;
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // AES accepts only 16, 24 or 32 key bytes; any other length makes init throw
            // InvalidKeyException, which surfaces as CipherException.
            final SecretKey sk = new SecretKeySpec(key, "AES");
            // The IV must be the one that encrypt returned with this ciphertext; a different IV
            // garbles the first decrypted block.
            final AlgorithmParameterSpec initVector = new IvParameterSpec(param.getIv());
            cipher.init(Cipher.DECRYPT_MODE, sk, initVector);
            decrypted = cipher.doFinal(param.getEncrypted());
        } catch (final NoSuchAlgorithmException
                | InvalidKeyException
                | InvalidAlgorithmParameterException
                | NoSuchPaddingException
                | IllegalBlockSizeException e) {
            throw new CipherException(e);
        }
        return decrypted;
    }

    public static CipherParams encrypt(final byte[] key, final byte[] src) {
        final byte[] iv;
        final byte[] encryptedBytes;
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final SecretKey sk = new SecretKeySpec(key, "AES");
            // No IV is supplied, so init generates a random one, which must be read back with
            // getIV and kept with the ciphertext or decryption is impossible.
            cipher.init(Cipher.ENCRYPT_MODE, sk);
            iv = cipher.getIV();
            encryptedBytes = cipher.doFinal(src);
        } catch (final NoSuchAlgorithmException
                | InvalidKeyException
                | NoSuchPaddingException
                | BadPaddingException
                | IllegalBlockSizeException e) {
            throw new CipherException(e);
        }

        return new CipherParams(iv, encryptedBytes);
    }

    public static byte[] generateKey() {
        final SecureRandom secureRandom;
        final KeyGenerator kgen;
        try {
            secureRandom = SecureRandom.getInstance("SHA1PRNG");
            // The generator is seeded with the UTF-8 bytes of a random UUID string before
            // KeyGenerator draws from it.
            secureRandom.setSeed(generateSeed());
            kgen = KeyGenerator.getInstance("AES");
        } catch (final NoSuchAlgorithmException e) {
            throw new CipherException(e);
        }
        // 256 is the key size in bits, so the encoded key returned below is 32 bytes long.
        kgen.init(256, secureRandom);
        Logger.info(TAG, "Generate new SecretKey.");
        return kgen.generateKey().getEncoded();
    }

    private static byte[] generateSeed() {
        final String uuidv4 = UUID.randomUUID().toString();
        return uuidv4.getBytes(Charset.forName("UTF-8"));
    }

    public static int getBlockSize() {
        Cipher cipher;
        try {
            // A cipher is created only to report its block size, which is 16 bytes for AES.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (final NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new CipherException(e);
        }
        return cipher.getBlockSize();
    }
}
