/*
 * Computes lowercase hex MD5 digests of content read from a content URI, a file, any stream or a
 * byte array. The URI and file variants open and buffer a stream, hand it to the stream digester
 * and close it in a finally block. The stream digester reads to end of stream and does not close
 * what it is given. Every variant returns null instead of throwing when the algorithm is
 * unavailable or a read fails.
 */
package app.hash;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.io.IoUtils;

public final class StreamDigest {

  /**
   * URI・ファイルに対するMD5ハッシュではなく、コンテンツに対するハッシュを求めるためのメソッド
   */
  public static String md5OfUri(ContentResolver cr, Uri srcUri) throws FileNotFoundException {
    BufferedInputStream bis = null;
    try {
      // A provider may return null instead of throwing, and then no digest is computed. A
      // FileNotFoundException from openInputStream still propagates to the caller.
      InputStream is = cr.openInputStream(srcUri);
      if (is == null) {
        return null;
      }
      bis = new BufferedInputStream(is);
      return md5OfStream(bis);
    } finally {
      IoUtils.closeQuietly(bis);
    }
  }

  public static String md5OfFile(File file) throws FileNotFoundException {
    BufferedInputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(file));
      return md5OfStream(is);
    } finally {
      IoUtils.closeQuietly(is);
    }
  }

  public static String md5OfStream(InputStream is) {
    return md5OfStreamWithBuffer(is, 8192);
  }

  public static String md5OfStreamWithBuffer(InputStream is, int bufferSize) {
    if (is == null) {
      return null;
    }
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] buf = new byte[bufferSize];
      int bytesRead;
      for (;;) {
        // read returns -1 only at end of stream, and each chunk is fed with its actual length. For
        // example, 10000 bytes with the default buffer arrive as 8192 and then 1808 bytes, and an
        // empty stream yields the digest of zero bytes.
        bytesRead = is.read(buf, 0, bufferSize);
        if (bytesRead < 0) {
          break;
        }
        md.update(buf, 0, bytesRead);
      }
      byte[] messageDigest = md.digest();
      return toHex(messageDigest);
    } catch (NoSuchAlgorithmException e) {
      return null;
    } catch (IOException e) {
      return null;
    }
  }

  public static String md5OfBytes(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] messageDigest = md.digest(bytes);
      return toHex(messageDigest);
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }

  /**
   * For example, byte 0x0A becomes "0a" through the zero pad, and byte -1 masks to 255 and becomes
   * "ff". Each byte therefore gives exactly two characters, and a 16-byte MD5 digest gives 32.
   */
  private static String toHex(byte[] messageDigest) {
    final StringBuffer s = new StringBuffer();
    int len = messageDigest.length;
    for (int i = 0; i < len; i++) {
      if ( (0xFF & messageDigest[i]) < 0x10) {  // 2バイトになるようにするために複数桁しないゼロ埋めを行う
        s.append("0");
      }
      s.append(Integer.toHexString(0xFF & messageDigest[i]));  // 1バイトずつHex文字列化する
    }
    return s.toString();
  }

}
