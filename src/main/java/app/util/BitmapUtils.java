/*
 * Loads an image from a URI through Glide with both of its caches bypassed, shrinks it so its
 * longer side does not exceed a given length, and writes bitmaps to files. loadScaledBitmap blocks
 * the calling thread for up to ten seconds waiting for Glide's result, then passes oversized
 * bitmaps to scaleBitmap.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BitmapUtils {

    // 長辺が resizeRatio の長さになるように縮小する
    private static Bitmap scaleBitmap(Bitmap bitmap, float resizeRatio) {
        float maxLength = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Scaling keeps the aspect ratio. For 4000x3000 and 1000, scale is 0.25, which gives
        // 1000x750; the int casts truncate any fractions.
        float scale = resizeRatio / maxLength;
        int h = (int) (bitmap.getHeight() * scale);
        int w = (int) (bitmap.getWidth() * scale);

        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * URIからBitmapを取得する。長辺が resizeRatio を超える場合は縮小する。
     *
     * @param context コンテキスト。
     * @param uri     URI。
     * @param resizeRatio リサイズ後の長辺の長さ。
     */
    public static Bitmap loadScaledBitmap(Context context, Uri uri, int resizeRatio) throws InterruptedException, ExecutionException, TimeoutException {
        // glideのキャッシュを無効にする
        RequestOptions requestOptions = RequestOptions.frameOf(0)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);
        FutureTarget<Bitmap> futureTarget = Glide.with(context)
                .asBitmap()
                .apply(requestOptions)
                .load(uri)
                .submit();
        // Blocks until Glide delivers the bitmap and throws TimeoutException after ten seconds;
        // Glide expects this wait to run off the main thread.
        Bitmap bitmap = futureTarget.get(10, TimeUnit.SECONDS);
        if (bitmap == null) {
            return null;
        }

        int maxLength = Math.max(bitmap.getHeight(), bitmap.getWidth());
        // An 800x600 image with resizeRatio 1000 is returned unscaled; only a side longer than
        // resizeRatio leads to scaleBitmap.
        if (maxLength <= resizeRatio) {
            return bitmap;
        }

        return scaleBitmap(bitmap, resizeRatio);
    }

    /**
     * Bitmapを指定したフォーマットで保存する
     */
    public static void saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) throws FileNotFoundException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // If the file cannot be opened, FileNotFoundException propagates; an error while
            // closing is swallowed in finally.
            bitmap.compress(format, quality, out);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
