/*
 * Names one cached file by its path, with a second name string, and reports whether the file
 * exists and how large it is; equality and hashing use the path alone.
 */
package box.cache;

import app.util.Preconditions;

import java.io.File;

public class CacheEntry {
    public final String path;
    public final String name;
    public final File file;

    public CacheEntry(String path, String name) {
        this.path = Preconditions.checkNotNull(path);
        this.name = Preconditions.checkNotNull(name);

        this.file = new File(path);
    }

    public CacheEntry(File file, File nameFile) {
        // Absolute paths here, while the other constructor keeps its path as given, so a relative
        // and an absolute path to the same file compare unequal.
        this.path = file.getAbsolutePath();
        this.name = nameFile.getAbsolutePath();
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    public long getSize() {
        return file.length();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheEntry that = (CacheEntry) o;
        return path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
