/*
 * Converts between Base64 text and AES ciphertext, keeping the IV either as a separate string
 * (encrypt/decrypt) or prefixed to the ciphertext in one string (encryptToBase64/decryptWithIv).
 * It also wraps a SecureCipher with Base64, and offers a reversible bitwise-inversion encoding.
 * Plaintext strings become bytes as UTF-8 and are rebuilt the same way. Each encrypt method must
 * therefore be paired with its matching decrypt method and the same key.
 */
package app.security;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.BadPaddingException;

import app.cipher.CipherParams;
import app.keystore.SecureCipher;
import jp.co.weltalin.yconnect.data.cipher.AesCipher;
import jp.co.weltalin.yconnect.security.keystore.YConnectSecureException;

/**
 * 暗号化・復号用ユーティリティ
 */
public final class CipherUtils {

    /**
     * Its fields are set only by encrypt, and both hold Base64.DEFAULT text, which may contain
     * line breaks.
     */
    public static class CipherResult {
        private String encrypted;
        private String iv;

        public String getEncrypted() {
            return encrypted;
        }

        public String getIv() {
            return iv;
        }
    }

    private static final Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Inverse of encrypt: iv and encrypted must be the two strings from one CipherResult. They are
     * Base64-decoded separately before AES decryption with the same key.
     */
    public static String decrypt(String encrypted, String iv, byte[] secretKey)
            throws BadPaddingException {
        byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);
        byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);

        CipherParams params = new CipherParams(ivBytes, encryptedBytes);
        byte[] plainbytes = AesCipher.decrypt(secretKey, params);

        return new String(plainbytes, utf8Charset);
    }

    /**
     * Inverse of encryptToBase64: the first block-size bytes of the decoded data are the IV and
     * the rest is ciphertext. For example, with a block size of 16, 48 decoded bytes split into a
     * 16-byte IV and 32 bytes of ciphertext.
     */
    public static String decryptWithIv(String s, byte[] secretKey)
            throws BadPaddingException {
        byte[] encrypted = Base64.decode(s.getBytes(), Base64.DEFAULT);
        int blockSize = AesCipher.getBlockSize();

        // [IV][ciphertext]になっているので、分離
        byte[] iv = new byte[blockSize];
        // Input shorter than one block makes this length negative, so the array allocation throws.
        byte[] ciphertext = new byte[encrypted.length - blockSize];
        System.arraycopy(encrypted, 0, iv, 0, blockSize);
        System.arraycopy(encrypted, blockSize, ciphertext, 0, ciphertext.length);

        CipherParams params = new CipherParams(iv, ciphertext);
        byte[] plainbytes = AesCipher.decrypt(secretKey, params);

        return new String(plainbytes, utf8Charset);
    }

    /**
     * No key is handled here; the given SecureCipher decrypts the Base64-decoded bytes, pairing
     * with encryptBytes.
     */
    public static byte[] decryptBytes(String s, SecureCipher cipher)
            throws YConnectSecureException {
        byte[] encrypted = Base64.decode(s.getBytes(), Base64.DEFAULT);

        return cipher.decrypt(encrypted);
    }

    /**
     * 暗号化した文字列を返す。
     * IVと分離されているため、必要に応じて結合すること。
     *
     * @param s         暗号化する文字列
     * @param secretKey AESシークレットキー
     * @return 暗号化結果
     */
    public static CipherResult encrypt(String s, byte[] secretKey) {
        CipherParams params = AesCipher.encrypt(secretKey, s.getBytes(utf8Charset));
        CipherResult result = new CipherResult();
        result.encrypted = Base64.encodeToString(params.getEncrypted(), Base64.DEFAULT);
        result.iv = Base64.encodeToString(params.getIv(), Base64.DEFAULT);
        return result;
    }

    /**
     * 1の補数を取ってから、Base64エンコードする
     *
     * @param bytes byte列
     */
    public static String encodeInverted(byte[] bytes) {
        // Each byte is replaced by its bitwise complement, so 0x00 becomes 0xFF and 0x0F becomes
        // 0xF0, before Base64 encoding.
        final byte[] inverted = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            inverted[i] = (byte) (~bytes[i]);
        }
        return Base64.encodeToString(inverted, Base64.DEFAULT);
    }

    /**
     * Produces one Base64 string with the IV in front, so decryptWithIv later needs only this
     * string and the key.
     */
    public static String encryptToBase64(String s, byte[] secretKey) {
        CipherParams params = AesCipher.encrypt(secretKey, s.getBytes(utf8Charset));
        byte[] encrypted = params.getEncrypted();
        byte[] iv = params.getIv();

        // 暗号文とIVを結合
        byte[] ivWithEncrypted = new byte[encrypted.length + iv.length];
        // The layout written here is IV first, then ciphertext, as decryptWithIv reads it.
        System.arraycopy(iv, 0, ivWithEncrypted, 0, iv.length);
        System.arraycopy(encrypted, 0, ivWithEncrypted, iv.length, encrypted.length);
        return new String(Base64.encode(ivWithEncrypted, Base64.DEFAULT), utf8Charset);
    }

    public static String encryptBytes(byte[] bytes, SecureCipher cipher)
            throws YConnectSecureException {
        byte[] encrypted = cipher.encrypt(bytes);

        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * Complementing a byte twice restores it, so this returns exactly the bytes originally passed
     * to encodeInverted.
     */
    public static byte[] decodeInverted(String b64) {
        byte[] encrypted = Base64.decode(b64.getBytes(), Base64.DEFAULT);
        final byte[] inverted = new byte[encrypted.length];
        for (int i = 0; i < encrypted.length; i++) {
            inverted[i] = (byte) (~encrypted[i]);
        }

        return inverted;
    }
}
