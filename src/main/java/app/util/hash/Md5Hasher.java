/*
 * Computes an MD5 digest of everything an InputStream yields and returns it as lowercase hex. hash
 * reads in 8192-byte chunks through hashStream, which feeds each chunk to MessageDigest until the
 * stream ends. toHex then formats the 16 digest bytes as 32 characters. The stream is read to its
 * end but is not closed here.
 */
package app.util.hash;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Hasher {

    /**
     * ストリームのMD5を16進文字列で取得する
     */
    public static String hash(InputStream in) throws IOException, NoSuchAlgorithmException {

        return hashStream(in, 8192);
    }

    public static String hashStream(InputStream in, int byteSize)
            throws IOException, NoSuchAlgorithmException {
        if (in == null) {
            throw new IllegalArgumentException("input must not be null.");
        }

        MessageDigest digest = MessageDigest.getInstance("MD5");

        byte[] buffer = new byte[byteSize];
        for (;;) {
            // read may fill less than the buffer, so only readSize bytes are passed to the digest.
            // A return of -1 marks the end of the stream.
            int readSize = in.read(buffer, 0, byteSize);
            if (readSize < 0) {
                break;
            }
            digest.update(buffer, 0, readSize);
        }

        return toHex(digest.digest());

    }

    private static String toHex(byte[] result) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < result.length; ++i) {
            // toHexString drops leading zeros, so values below 0x10 get a padding 0. For example,
            // 0x0A becomes "0a". The & 0xFF turns negative bytes into 0 to 255.
            if ((result[i] & 0xFF) < 0x10) {
                sb.append("0");
            }

            sb.append(Integer.toHexString(result[i] & 0xFF));
        }

        return sb.toString();
    }
}
