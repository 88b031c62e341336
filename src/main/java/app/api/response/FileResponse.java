/*
 * Builds an ErrorResponse from an okhttp response by streaming a 2xx body straight into the given
 * file, or, for any other status, reading the body as UTF-8 text for error parsing. The file
 * becomes the body object and bodyText stays null on success, so no error message is parsed in
 * that case. The finally block closes every stream even when copying fails, and the IOException
 * still reaches the caller.
 */
package app.api.response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import okhttp3.Response;
import app.io.IoUtils;

public final class FileResponse extends ErrorResponse {
    private FileResponse(int code, String contentType, File file, String bodyText, String requestId) {
        super(code, contentType, file, bodyText, requestId);
    }

    // On success the body is written to the file; otherwise it is read as the error text
    public static FileResponse downloadToFile(Response httpResponse, File file) throws IOException {
        int code = httpResponse.code();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        BufferedReader bufferedReader = null;
        String bodyText;
        try {
            if (BaseResponse.isSuccessCode(code)) {
                inputStream = new BufferedInputStream(httpResponse.body().byteStream());
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
                // Copies in 8192-byte chunks; read returns -1 at the end of the stream, which ends
                // the loop.
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = inputStream.read(buffer, 0, 8192);
                    if (read <= -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
                bodyText = null;
            } else {
                bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.body().byteStream(), "UTF-8"));
                bodyText = BaseResponse.readAll(bufferedReader);
            }
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(bufferedReader);
        }
        // The content type comes from the body's media type and is null when it has none; the
        // request id comes from a response header.
        okhttp3.MediaType mediaType = httpResponse.body().contentType();
        return new FileResponse(code, mediaType != null ? mediaType.toString() : null, file, bodyText, httpResponse.header("x-z-photo-storage-requestid"));
    }
}
