package model;

import java.util.List;

/**
 * The files of a live-photo bundle as its manifest.json lists them, relative to the directory
 * the bundle was unpacked into.
 */
public class FileIndex {

    public final List<String> sourcePaths;

    public FileIndex(List<String> sourcePaths) {
        this.sourcePaths = sourcePaths;
    }
}
