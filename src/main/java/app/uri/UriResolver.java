/*
 * Contract for turning URI strings and local files into Uris, with FileNotFoundException
 * signalling that a file or URI could not be resolved.
 */
package app.uri;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Object which can resolve files Uris
 *
 */
public interface UriResolver {
    Uri resolveUri(final String uri, final boolean isOriginalUriRequired) throws FileNotFoundException;
    Uri findMediaUri(final File localFile) throws FileNotFoundException;
    Uri getProviderUri(final File localFile) throws FileNotFoundException;
}
