/*
 * Extracts zip archives into a folder and packs a list of files into a flat archive, using
 * 8192-byte buffers throughout. Both extract methods pass every entry to checkEntryPath before
 * creating anything, so an entry whose canonical path lands outside the destination stops
 * extraction with an IOException. unzip lets that exception reach the caller, while unzipIfValid
 * turns it into false. Entries written before a failure stay on disk.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.io.IoUtils;

public class ZipUtils {
  /**
   * Canonical paths resolve "..", "." and symbolic links, so with destination /data/out an entry
   * "../x" resolves to /data/x and fails the check.
   */
  private static void checkEntryPath(File destFolder, ZipEntry entry) throws IOException {
    String destFolderCanonicalPath = destFolder.getCanonicalPath();
    String destCanonicalPath = new File(destFolder, entry.getName()).getCanonicalPath();
    // the entry must resolve to the folder itself or to a path below it
    String destFolderPrefix = destFolderCanonicalPath.endsWith(File.separator)
        ? destFolderCanonicalPath : destFolderCanonicalPath + File.separator;
    // The separator-ended prefix stops a sibling such as /data/outside from passing as a path
    // under /data/out. An entry that resolves to the folder itself is allowed.
    if (!destCanonicalPath.equals(destFolderCanonicalPath) && !destCanonicalPath.startsWith(destFolderPrefix)) {
      throw new IOException("Found Zip Path Traversal Vulnerability with " + destCanonicalPath);
    }
  }

  public static void unzip(File zipFile, File destFolder) throws IOException {
    ZipInputStream zis = null;
    try {
      zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));

      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        checkEntryPath(destFolder, entry);

        if (entry.isDirectory()) {
          File newFolder = new File(destFolder, entry.getName());
          if (!newFolder.exists()) {
            newFolder.mkdirs();
          }
        } else {
          byte[] buffer = new byte[8192];

          // Parents are created here because an archive need not list a directory entry before the
          // files inside it.
          File outputFileParent = new File(destFolder, entry.getName()).getParentFile();
          if (!outputFileParent.exists()) {
            outputFileParent.mkdirs();
          }

          File outputFile = new File(destFolder, entry.getName());
          BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
          try {
            int size;
            // zis.read returns -1 at the end of the current entry, not of the whole archive, so
            // each file gets only its own bytes.
            while ((size = zis.read(buffer)) != -1) {
              bos.write(buffer, 0, size);
            }
            // Closing inside the try lets an error while flushing the last buffered bytes reach
            // the caller.
            bos.close();
          } finally {
            IoUtils.closeQuietly(bos);
          }
        }
      }
    } finally {
      IoUtils.closeQuietly(zis);
    }
  }

  // @return false if extraction fails, including when an entry points outside the destination folder, true otherwise
  public static boolean unzipIfValid(File zipFile, File destFolder) {
    ZipInputStream zis = null;
    try {
      zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));

      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {

        // The steps are the same as in unzip, but an IOException from the path check is caught
        // below and becomes false.
        checkEntryPath(destFolder, entry);

        if (entry.isDirectory()) {
          File newFolder = new File(destFolder, entry.getName());
          if (!newFolder.exists()) {
            newFolder.mkdirs();
          }
        } else {
          byte[] buffer = new byte[8192];

          File outputFileParent = new File(destFolder, entry.getName()).getParentFile();
          if (!outputFileParent.exists()) {
            outputFileParent.mkdirs();
          }

          File outputFile = new File(destFolder, entry.getName());
          BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
          try {
            int size;
            while ((size = zis.read(buffer)) != -1) {
              bos.write(buffer, 0, size);
            }
            bos.close();
          } finally {
            IoUtils.closeQuietly(bos);
          }
        }
      }

      return true;

    } catch(IOException e) {
      return false;
    } finally {
      IoUtils.closeQuietly(zis);
    }
  }
  
  public static void zip(File zipFile, List<File> fileList) throws IOException {
    // A null or empty list is rejected before the archive file is created, so no empty zip is left
    // behind.
    if (fileList == null || fileList.isEmpty()) {
      throw new IllegalArgumentException("file list must not be empty");
    }

    ZipOutputStream zos = null;
    try {
      final int bufferSize = 8192;
      byte[] buffer = new byte[bufferSize];

      zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
      for (File file: fileList) {
        BufferedInputStream is = null;

        try {
          is = new BufferedInputStream(new FileInputStream(file));
          // Only the file's name is stored, so the archive is flat. Two files with the same name
          // in different folders make putNextEntry throw a ZipException for the duplicate.
          ZipEntry zipEntry = new ZipEntry(file.getName());
          zos.putNextEntry(zipEntry);
          
          int len;
          while ((len = is.read(buffer)) != -1) {
            zos.write(buffer, 0, len);
          }
          zos.closeEntry();
        } finally {
          IoUtils.closeQuietly(is);
        }
      }
    } finally {
      IoUtils.closeQuietly(zos);
    }
  }
}
