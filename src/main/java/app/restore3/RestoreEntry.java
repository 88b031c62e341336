/*
 * Carries a restore item's id, its title and its file names in public final fields, with no checks
 * on any of them.
 */
package app.restore3;

import java.util.List;

public class RestoreEntry {
    public final String id;
    public final String title;
    public final List<String> fileNames;

    public RestoreEntry(String id, String title, List<String> fileNames) {
        this.id = id;
        this.title = title;
        this.fileNames = fileNames;
    }
}
