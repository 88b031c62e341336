/*
 * Manages a hidden scratch directory at the root of external storage for a restore. createWorkDir
 * recreates it empty by first deleting any existing copy, and getFile resolves file names inside
 * it.
 */
package app.restore3;

import android.os.Environment;

import java.io.File;

import app.files.FileHelper;

public class RestoreWorkDir {

    private final File workDir;

    public RestoreWorkDir() {
        this.workDir = new File(Environment.getExternalStorageDirectory(), ".ybackup_restore_work");
    }

    public boolean createWorkDir() {
        if (workDir.exists()) {
            // Short-circuits: if the deletion fails, mkdirs is skipped and false is returned.
            return deleteWorkDir() && workDir.mkdirs();
        } else {
            return workDir.mkdirs();
        }
    }

    public File getFile(String fileName) {
        return new File(workDir, fileName);
    }

    public boolean deleteWorkDir() {
        return FileHelper.deleteDirectory(workDir);
    }

    public boolean hasContent() {
        return FileHelper.hasContent(workDir);
    }

    public File getWorkDir() {
        return workDir;
    }

}
