/*
 * Unzips an archive into a destination directory, reads the manifest.json at its root, and checks
 * every path the manifest lists before returning them as a FileIndex. Each listed path must
 * resolve inside the destination and must exist there. Every failure surfaces as a
 * YjMultiFileUtilsException with a numeric code: 2 when unzipping fails, 3 for manifest or path
 * problems, 4 for a missing movie file and 5 for a missing image file. Two helpers classify a path
 * by its extension.
 */
package jp.co.weltalin.android.ybackup.utils;

import android.text.TextUtils;

import app.util.StreamUtils;
import app.util.ZipUtils;

import model.FileIndex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YjMultiFileUtils {
    public static FileIndex unpackAndVerify(File source, File destination) throws YjMultiFileUtilsException {
        try {
            ZipUtils.unzip(source, destination);
        } catch (IOException e) {
            throw new YjMultiFileUtilsException(2, e);
        }

        // The manifest is only looked for after the unzip has succeeded, and it must sit at the
        // top level of the extracted tree.
        File manifestFile = new File(destination.getAbsolutePath(), "manifest.json");

        try {
            FileIndex index = parseManifest(manifestFile);
            for (String path : index.sourcePaths) {
                File contentFile = new File(destination.getAbsolutePath(), path);
                // Comparing canonical paths rejects entries such as "../x" that climb out of the
                // destination. The check runs before the existence test, so such a path yields
                // code 3 rather than 4 or 5.
                if (!isInsideDirectory(destination, contentFile)) {
                    throw new YjMultiFileUtilsException(3, "source path is outside of destination : " + path);
                }
                if (!contentFile.exists()) {
                    if (isMovieFile(path)) {
                        throw new YjMultiFileUtilsException(4, "動画ファイルが足りてません");
                    } else {
                        throw new YjMultiFileUtilsException(5, "画像ファイルが足りてません");
                    }
                }
            }
            return index;
        } catch (IOException | NoSuchFieldException | JSONException e) {
            throw new YjMultiFileUtilsException(3, e);
        }
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling such as "/data/out2/a" does not match
        // "/data/out". The directory itself does not count as inside.
        return filePath.startsWith(directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator);
    }

    /**
     * Throws if the file is absent, if its text is empty, or if no non-empty entry remains. Empty
     * strings in the array are skipped, so a manifest whose "source_paths" key is missing and one
     * whose entries are all empty both end in NoSuchFieldException.
     */
    private static FileIndex parseManifest(File file) throws FileNotFoundException, NoSuchFieldException, JSONException {
        List<String> sourcePaths = new ArrayList<>();

        if (!file.exists()) {
            throw new FileNotFoundException("parseManifest Error : json file doesn't exist");
        }

        String jsonString = StreamUtils.readFileQuietly(file);
        if (TextUtils.isEmpty(jsonString)) {
            throw new JSONException("parseManifest Error : json string is empty");
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        if (jsonObject.has("source_paths")) {
            JSONArray pathList = jsonObject.getJSONArray("source_paths");
            int sourcePathsLength = pathList.length();
            for (int i = 0; i < sourcePathsLength; i++) {
                if (!TextUtils.isEmpty(pathList.getString(i))) {
                    sourcePaths.add(pathList.getString(i));
                }
            }
        }

        if (sourcePaths.isEmpty()) {
            throw new NoSuchFieldException("parseManifest Error : no source_paths");
        }

        return new FileIndex(sourcePaths);
    }

    public static boolean isYjMultiFile(String pathName) {
        // Locale.ROOT keeps the case folding independent of the device language.
        String lower = pathName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".yjmultifile");
    }

    public static boolean isMovieFile(String pathName) {
        String lower = pathName.toLowerCase();
        return lower.endsWith(".mov");
    }

    /**
     * Carries an integer code beside the message or cause, so callers can branch on getCode()
     * instead of on exception text.
     */
    public static class YjMultiFileUtilsException extends Exception {

        private final int code;

        public YjMultiFileUtilsException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public YjMultiFileUtilsException(int code, Throwable tr) {
            super(tr);
            this.code = code;
        }
    }
}
