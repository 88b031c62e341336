/*
 * Writes a response stream into a content URI; the builder collects the resolver and the target
 * URI before the writer is made.
 */
package app.backup3;

import android.content.ContentResolver;
import android.net.Uri;

import app.api.UrlRequestClient;
import app.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

public class UriStreamWriter implements UrlRequestClient.StringRequestOptions.SimpleStreamReader {
    private ContentResolver contentResolver;
    private Uri uri;

    /**
     * Private, so instances come only from UriStreamWriterBuilder.build.
     */
    private UriStreamWriter(ContentResolver contentResolver, Uri uri) {
        this.contentResolver = contentResolver;
        this.uri = uri;
    }

    @Override
    public void read(InputStream inputStream) throws IOException {
        StreamUtils.copyStreamToUri(contentResolver, uri, inputStream);
    }

    public static class UriStreamWriterBuilder {
        private Uri uri;
        private ContentResolver contentResolver;

        public UriStreamWriterBuilder(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        /**
         * Uses whatever URI was set last; without setUri the writer gets a null URI.
         */
        public UriStreamWriter build() {
            return new UriStreamWriter(contentResolver, uri);
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }
    }
}
