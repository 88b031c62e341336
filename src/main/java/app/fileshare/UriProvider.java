/*
 * Contract for mapping a File to a Uri; FileUriProvider implements it with FileProvider.
 */
package app.fileshare;

import android.net.Uri;

import java.io.File;

public interface UriProvider {
    Uri getUri(File file);
}
