/*
 * Turns the app's own request-body types into OkHttp request bodies. toRequestBody picks a
 * converter by the body's runtime class. Byte and file bodies map straight onto OkHttp's factory
 * methods. A content-URI body becomes an anonymous RequestBody that asks the body's
 * ContentResolver for the length and the data only when OkHttp calls contentLength and writeTo.
 */
package app.api;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import api.photo.request.ApiRequest;
import api.photo.request.ApiRequest.BytesBody;
import api.photo.request.ApiRequest.ContentUriBody;
import api.photo.request.ApiRequest.FileBody;

class BodyConverter {

    /**
     * The subclasses are tested in a fixed order. A null body matches no instanceof check, so it
     * falls through to the IllegalArgumentException just like an unknown subclass.
     */
    static RequestBody toRequestBody(ApiRequest.RequestBody body) {
        if (body instanceof ContentUriBody) {
            return fromUri((ContentUriBody) body);
        } else if (body instanceof FileBody) {
            return fromFile((FileBody) body);
        } else if (body instanceof BytesBody) {
            return fromBytes((BytesBody) body);
        } else {
            throw new IllegalArgumentException("Unknown body");
        }
    }

    private static RequestBody fromBytes(BytesBody body) {
        // The content type string goes through MediaType.parse, and the byte array is handed to
        // OkHttp as it stands.
        return RequestBody.create(MediaType.parse(body.getContentType()), body.getBytes());
    }

    private static RequestBody fromFile(FileBody body) {
        return RequestBody.create(MediaType.parse(body.getContentType()), body.getFile());
    }

    private static RequestBody fromUri(ContentUriBody body) {
        // The resolver is captured once, and every call on the returned body uses it.
        final ContentResolver resolver = body.getResolver();
        return new RequestBody() {
            @Override
            public long contentLength() {
                // An explicit size wins. Otherwise the content URI is queried with the size
                // as its only column, and a single row supplies the value. A null cursor, a row
                // count other than one, or neither field present all end at -1.
                if (body.hasSize()) {
                    return body.getSize();
                } else if (body.hasFileName()) {
                    // This query only runs when the body reports a file name. A body with neither
                    // a size nor a file name skips straight to -1, which OkHttp treats as an
                    // unknown length.
                    Cursor cursor = resolver.query(body.getUri(), new String[] {OpenableColumns.SIZE}, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.getCount() == 1) {
                                cursor.moveToFirst();
                                return cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                return -1L;
            }

            @Override
            public MediaType contentType() {
                return MediaType.parse(body.getContentType());
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    // Each writeTo call opens a fresh stream from the URI, so repeated writes of
                    // the same body each read the content from the start.
                    InputStream in = resolver.openInputStream(body.getUri());
                    if (in != null) {
                        source = Okio.source(in);
                        sink.writeAll(source);
                    } else {
                        // A null stream from the resolver becomes a FileNotFoundException; source
                        // is still null here, so the finally block has nothing to close.
                        throw new FileNotFoundException("could not open input stream of " + body.getUri());
                    }

                } finally {
                    if (source != null) {
                        // Closing the Okio source also closes the InputStream it wraps.
                        Util.closeQuietly(source);
                    }
                }
            }
        };
    }
}
