/*
 * Opens the file as a buffered stream and returns the string StreamDigest.md5OfStream produces
 * from it. The stream is closed on every path, including the missing-file path that returns null.
 */
package app.backup4;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import app.hash.StreamDigest;
import app.io.IoUtils;
import jp.co.weltalin.android.ybackup.exceptions.TaskException;

public class FileTextReader {

    /**
     * Returns what StreamDigest.md5OfStream computes from the file's bytes.
     * Returns null when the file cannot be opened.
     */
    public static String md5OfFile(final File path) throws TaskException {
        BufferedInputStream bufferedIS = null;
        try {
            FileInputStream fileIS = new FileInputStream(path);
            bufferedIS = new BufferedInputStream(fileIS);
            return StreamDigest.md5OfStream(bufferedIS);
        } catch (FileNotFoundException e) {
            // ファイルを開けない場合はnullを返す
            return null;
        } catch (SecurityException e) {
            // A SecurityException raised while opening the file is wrapped in TaskException with
            // code 401, keeping the original exception as the cause.
            throw new TaskException(401, e);
        } finally {
            // If opening failed, bufferedIS is still null when it reaches closeQuietly.
            IoUtils.closeQuietly(bufferedIS);
        }
    }
}
