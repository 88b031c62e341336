/*
 * Small string helpers: encodes a drawable resource as a PNG data URI, reads a stream fully into a
 * string, joins arrays and tests lists for emptiness.
 */
package app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class StringUtils {
  public static String toBase64DataUri(Context context, int id) {
    Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), id);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

    String out = "data:image/png;base64,";
    out += Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

    return out;
  }

  public static String readToString(InputStream in) {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int n;
      while ((n = in.read(chunk)) != -1) {
        buffer.write(chunk, 0, n);
      }

      // Bytes are decoded with the platform default charset; the caller keeps the stream and
      // closes it, and on IOException everything read so far is dropped and an empty string is
      // returned.
      return new String(buffer.toByteArray());
    } catch (IOException e) {
      return "";
    }
  }

  static String joinWith(String join, String[] strings) {
    StringBuilder builder = new StringBuilder();
    // The separator starts empty so none precedes the first element; {"a","b"} with "," gives
    // "a,b", and an empty array gives "".
    String sep = "";

    for (String s: strings) {
      builder.append(sep).append(s);
      sep = join;
    }

    return builder.toString();
  }

  public static String join(String[] strings) {
    return joinWith(" ", strings);
  }

  public static boolean isEmpty(List arr) {
    return (arr == null || arr.isEmpty());
  }
}
