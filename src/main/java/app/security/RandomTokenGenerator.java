/*
 * Produces random strings from SecureRandom bytes, encoded as URL-safe Base64 without padding or
 * line breaks. Tokens and nonces come from the same generator.
 */
package app.security;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * ランダムなトークンを生成するユーティリティ
 */
public class RandomTokenGenerator {
    private int byteLength;
    private int base64Flags;

    public RandomTokenGenerator() {
        // 32 random bytes encode to 43 characters, because the padding that would make 44 is
        // dropped.
        byteLength = 32;
        base64Flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    }

    /**
     * ランダムなトークンを生成する
     *
     * @return byteLengthバイトの乱数を{@link Base64#encodeToString(byte[], int)}で
     * base64Flagsを指定してエンコードした文字列
     */
    private String generateToken() {
        SecureRandom random = new SecureRandom();
        byte[] buffer = new byte[byteLength];
        random.nextBytes(buffer);
        return Base64.encodeToString(buffer, base64Flags);
    }

    public String createToken() {
        return generateToken();
    }

    public String createNonce() {
        return generateToken();
    }
}
