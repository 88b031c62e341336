/*
 * Builds a single .vcf file that holds the vCard of every contact. It queries the contacts
 * provider for lookup keys, opens each contact's vCard stream by key, and appends its bytes to one
 * output file. getVcfFile gives a path in the app's private files directory, which can serve as
 * the target of exportContacts. The export returns false when the query returns null, when the
 * output file cannot be opened or when writing fails.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.io.IoUtils;

public class VCardExporter {
  public static File getVcfFile(Context context, String fileName) {
    // A name such as "contacts" becomes "contacts.vcf", and a name that already ends in .vcf is
    // kept as it is.
    if (!fileName.endsWith(".vcf")) {
      fileName += ".vcf";
    }
    return context.getFileStreamPath(fileName);
  }
  
  public static boolean exportContacts(Context context, File toFile) {
    ContentResolver resolver = context.getContentResolver();

    // Removes any earlier export so that the new file starts empty.
    if (toFile.exists()) {
      toFile.delete();
    }

    Cursor contacts = null;
    OutputStream os = null;
    try {
      // get contacts
      contacts = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
      if (contacts == null) {
        return false;
      }

      // generate vcf for all contacts
      os = new BufferedOutputStream(new FileOutputStream(toFile));

      final int bufferSize = 8192;
      byte[] buffer = new byte[bufferSize];

      while (contacts.moveToNext()) {
        // Column 0 is LOOKUP_KEY, the only column in the projection.
        String lookupKey = contacts.getString(0);

        Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
        AssetFileDescriptor fd = null;
        InputStream is = null;
        // A failure reading one contact skips only that contact. Bytes already copied for it stay
        // in the file, and the loop goes on. A failure writing the file ends the export.
        try {
          fd = resolver.openAssetFileDescriptor(vcardUri, "r");
          // A null descriptor skips this contact, and the finally block still runs.
          if (fd == null) {
            continue;
          }
          is = fd.createInputStream();

          int size;
          while ((size = is.read(buffer, 0, bufferSize)) != -1) {
            try {
              os.write(buffer, 0, size);
            } catch(IOException e) {
              return false;
            }
          }
          try {
            os.flush();
          } catch(IOException e) {
            return false;
          }
        } catch(FileNotFoundException e) {
        } catch(IOException e) {
        } catch(NullPointerException e) {
        } finally {
          IoUtils.closeQuietly(is);
          if (fd != null) {
            try {
              fd.close();
            } catch(IOException e) {}
          }
        }
      }
    } catch(NullPointerException e) {
      return false;
    } catch(FileNotFoundException e) {
      return false;
    } finally {
      IoUtils.closeQuietly(os);
      if (contacts != null) {
        contacts.close();
      }
    }

    return true;
  }
}
