/*
 * Downloads a URL into a file in the app's cache directory named by key, using a conditional
 * request so that an unchanged cached copy is reused. Both methods follow one flow. The URL is
 * passed through ServerUrl.rewrite and If-Modified-Since is sent from the existing file's
 * timestamp. On 304 the file is returned, on 2xx the body is streamed into it, other codes below
 * 400 return null, and 400 or above returns the File object. downloadToCacheStrict lets I/O errors
 * propagate, while downloadToCache turns those raised inside its try into null.
 */
package app.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.io.IoUtils;

/**
 * キャッシュディレクトリへのファイルのダウンロード
 *
 */
public class FileDownloader {

    public static final File downloadToCacheStrict(Context context, String method, String urlString, String key) throws IOException {
        File file = new File(context.getCacheDir(), key);
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        BufferedOutputStream outputStreamBuffered = null;
        try {
            URL url = new URL(app.prefs.ServerUrl.rewrite(urlString));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod(method);
            // Without a cached file no If-Modified-Since header is set, so the request is
            // unconditional.
            if (file.exists()) {
                long ifModifiedSince = file.lastModified();
                urlConnection.setIfModifiedSince(ifModifiedSince);
            }
            // The connect attempt gives up after 5 seconds; each read may wait up to 60 seconds.
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setReadTimeout(60 * 1000);
            urlConnection.connect();

            inputStream = new BufferedInputStream(urlConnection.getInputStream());

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return file;
            }

            // Codes of 400 and above skip this block and return the File object, whether or not
            // anything exists on disk at that path.
            if (responseCode < 400) {
                // 200番台なら成功
                if (200 <= responseCode && responseCode < 300) {
                    byte[] buffer = new byte[8192];
                    // Opening the stream truncates any older cached copy before the new body is
                    // written.
                    outputStreamBuffered = new BufferedOutputStream(new FileOutputStream(file));

                    int len;
                    try {
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStreamBuffered.write(buffer, 0, len);
                            // Each 8192-byte chunk is flushed at once, so the file on disk follows
                            // the download chunk by chunk.
                            outputStreamBuffered.flush();
                        }
                    } catch (IOException e) {
                        // A failed read would leave a partial file, so it is closed and deleted
                        // before the exception is rethrown; the finally block then closes it
                        // again.
                        IoUtils.close(outputStreamBuffered);
                        file.delete();
                        throw e;
                    }

                    return file;
                }

                // Codes below 400 that are neither 2xx nor 304 return null.
                return null;
            }

            // 400番台以上の場合もファイルを返す
            return file;
        } finally {

            // クローズ。
            IoUtils.close(inputStream);
            IoUtils.close(outputStreamBuffered);

            // 切断。
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }
    }

    public static final File downloadToCache(Context context, String method, String urlString, String key) throws IOException {
        File file = new File(context.getCacheDir(), key);
        // URL parsing and openConnection run outside the try, so their IOExceptions still
        // propagate to the caller.
        URL url = new URL(app.prefs.ServerUrl.rewrite(urlString));
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setInstanceFollowRedirects(true);
        urlConnection.setRequestMethod(method);
        if (file.exists()) {
            long ifModifiedSince = file.lastModified();
            urlConnection.setIfModifiedSince(ifModifiedSince);
        }
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setReadTimeout(60 * 1000);
        InputStream inputStream = null;
        BufferedOutputStream outputStreamBuffered = null;
        try {
            urlConnection.connect();

            inputStream = new BufferedInputStream(urlConnection.getInputStream());

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return file;
            }

            if (responseCode < 400) {
                // 200番台なら成功
                if (200 <= responseCode && responseCode < 300) {
                    byte[] buffer = new byte[8192];
                    outputStreamBuffered = new BufferedOutputStream(new FileOutputStream(file));

                    int len;
                    try {
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStreamBuffered.write(buffer, 0, len);
                            outputStreamBuffered.flush();
                        }
                    } catch (IOException e) {
                        IoUtils.close(outputStreamBuffered);
                        file.delete();
                        throw e;
                    }

                    return file;
                }

                return null;
            }

            // 400番台以上の場合もファイルを返す
            return file;
        } catch (IOException e) {
            // Every IOException inside the try, including the one rethrown after a partial file is
            // deleted, becomes null here.
            return null;
        } finally {
            // クローズ。
            IoUtils.close(inputStream);
            IoUtils.close(outputStreamBuffered);

            // 切断。
            urlConnection.disconnect();
        }
    }
}
