/*
 * Copies bytes from a URI, a file or an open stream into a content URI, and reads whole files into
 * UTF-8 strings. copyUriToUri and copyFileToUri only open the source and delegate to
 * copyStreamToUri, which opens the destination through the ContentResolver, copies in 524288-byte
 * chunks and closes both ends. readFile and readFileQuietly share one read loop and differ only in
 * how they fail: the first throws, the second returns null.
 */
package app.util;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.io.IoUtils;

/**
 * InputStream/OutputStream を処理するクラス。
 */
public class StreamUtils {

    /**
     * URIから読み取って、URIに書き込む。
     *
     * @param cr      コンテントリゾルバ。
     * @param srcUri  読み取り元のURI。
     * @param distUri 書き込み先のURI。
     * @throws IOException 失敗した場合。
     */
    public static final void copyUriToUri(ContentResolver cr, Uri srcUri, Uri distUri) throws IOException {
        // openInputStream can return null for a provider, and that case becomes an IOException
        // naming the source URI.
        InputStream inputStream = cr.openInputStream(srcUri);
        if (inputStream == null) {
            throw new IOException("IO error - ContentResolver#openInputStream returned null, uri = " + srcUri.toString());
        }
        copyStreamToUri(cr, distUri, inputStream);
    }

    /**
     * ファイルから読み取って、URIに書き込む。
     *
     * @param cr        コンテントリゾルバ。
     * @param srcFile   読み取り元のファイル。
     * @param distUri   書き込み先のURI。
     * @throws IOException 失敗した場合。
     */
    public static final void copyFileToUri(ContentResolver cr, File srcFile, Uri distUri) throws IOException {
        // A missing source file throws FileNotFoundException here, before any destination is
        // opened.
        InputStream inputStream = new FileInputStream(srcFile);
        copyStreamToUri(cr, distUri, inputStream);
    }

    /**
     * ファイルからString読み込み。失敗した場合は null を返す。
     *
     * @param targetFile 読み込むファイル
     * @return Stringデータ
     */
    public static final String readFileQuietly(File targetFile) {

        BufferedInputStream is = null;
        try {
            String result = null;
            is = new BufferedInputStream(new FileInputStream(targetFile));
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // MAX_SIZE (524288 bytes) limits a single read, not the file; larger files are read in
            // several chunks and gathered in bout.
            final int MAX_SIZE = 0x80000;
            byte[] buffer = new byte[MAX_SIZE];
            while (true) {
                int length = is.read(buffer);
                if (length != -1) {
                    bout.write(buffer, 0, length);
                } else {
                    // The whole content is decoded at once at the end of the stream, so multi-byte
                    // UTF-8 characters split across chunks still decode correctly.
                    result = new String(bout.toByteArray(), "UTF-8");
                    break;
                }
            }
            return result;
        } catch (final Exception ex) {
            // Any Exception, such as a missing file or a read failure, gives null; an empty file
            // gives an empty string.
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final Exception exClose) {
                }
            }
        }
    }

    /**
     * ファイルからString読み込み。
     *
     * @param targetFile 読み込むファイル
     * @return Stringデータ
     */
    public static final String readFile(File targetFile) throws IOException {

        // Uses the same loop as readFileQuietly, but failures propagate as IOException after the
        // stream is closed.
        BufferedInputStream is = null;
        try {
            String result = null;
            is = new BufferedInputStream(new FileInputStream(targetFile));
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            final int MAX_SIZE = 0x80000;
            byte[] buffer = new byte[MAX_SIZE];
            while (true) {
                int length = is.read(buffer);
                if (length != -1) {
                    bout.write(buffer, 0, length);
                } else {
                    result = new String(bout.toByteArray(), "UTF-8");
                    break;
                }
            }
            return result;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final Exception exClose) {
                }
            }
        }
    }

    /**
     * InputStream から読み取り、URIに書き込む。
     *
     * @param cr          コンテントリゾルバ。
     * @param distUri     書き込み先のURI。
     * @param inputStream InputStream
     * @throws IOException 失敗した場合。
     */
    public static final void copyStreamToUri(ContentResolver cr, Uri distUri, InputStream inputStream) throws IOException {
        BufferedInputStream inputStreamBuffered = null;
        BufferedOutputStream outputStreamBuffered = null;
        try {
            // The destination is opened before the source is wrapped; a null from openOutputStream
            // becomes an IOException.
            OutputStream outputStream = cr.openOutputStream(distUri);
            if (outputStream == null) {
                throw new IOException("IO error - ContentResolver#openOutputStream returned null, uri = " + distUri.toString());
            }
            inputStreamBuffered = new BufferedInputStream(inputStream);
            outputStreamBuffered = new BufferedOutputStream(outputStream);
            byte[] buffer = new byte[524288];
            int len;
            // read returns -1 only at the end of the stream, so the loop copies until the source
            // is exhausted.
            while ((len = inputStreamBuffered.read(buffer, 0, buffer.length)) > -1) {
                outputStreamBuffered.write(buffer, 0, len);
            }
            // The final flush pushes any buffered remainder to the destination before both streams
            // are closed.
            outputStreamBuffered.flush();
        } finally {
            // Closing the buffered wrappers also closes the streams they wrap, including the
            // inputStream passed in by the caller.
            IoUtils.close(inputStreamBuffered);
            IoUtils.close(outputStreamBuffered);
        }
    }
}
