package app.io;

/**
 * Path pieces for the backup listings: the device path of a media file as MediaImporter stores it,
 * and the file name, album and listing key that CategoryExporter writes from it.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * Scoped-storage path of a MediaStore row: "/" + volume + "/" + relative path + display name,
     * e.g. "/external_primary/DCIM/Camera/a.jpg", the form MediaImporter's box folder uses.
     */
    public static String buildPath(String volumeName, String relativePath, String displayName) {
        StringBuilder path = new StringBuilder("/").append(volumeName).append('/').append(relativePath);
        if (!relativePath.endsWith("/")) {
            path.append('/');
        }
        return path.append(displayName).toString();
    }

    /**
     * The last path segment: "/a/b/c.jpg" gives "c.jpg".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The folder holding the file: "/a/b/c.jpg" gives "b"; empty when the path has no folder.
     */
    public static String getAlbumName(String path) {
        if (path == null) {
            return null;
        }
        int end = path.lastIndexOf('/');
        if (end <= 0) {
            return "";
        }
        return path.substring(path.lastIndexOf('/', end - 1) + 1, end);
    }

    /**
     * The summary key of a listing file, its name without extension: "photo.tsv" gives "photo",
     * which SummarySync matches as photo, movie or addressbook.
     */
    public static String getKey(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }
}
