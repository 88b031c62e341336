/*
 * Opens EXIF data from a content Uri, a uri string or a file path, and falls back to an empty
 * ExifData when nothing can be read.
 */
package app.exif

import android.content.Context
import android.net.Uri
import app.io.IoUtils
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Factory to create [ExifData].
 */
class ContentExifFactory(private val context: Context) : ExifFactory {
    /**
     * Returns an empty ExifData for a null Uri, a null stream or an IOException. The stream is
     * closed in finally after ExifData is built from it, and exceptions other than IOException
     * propagate.
     */
    override fun openUri(uri: Uri?): ExifData {
        if (uri == null) {
            return ExifData()
        }
        var input: InputStream? = null
        try {
            input = context.contentResolver.openInputStream(uri)
            return if (input != null) {
                ExifData(input)
            } else {
                ExifData()
            }
        } catch (e: IOException) {
            return ExifData()
        } finally {
            IoUtils.closeQuietly(input)
        }
    }

    override fun openFile(file: File): ExifData {
        return ExifData(file.absolutePath)
    }

    /**
     * Returns an empty ExifData for null, otherwise parses the string and delegates to openUri.
     */
    override fun openPath(uriString: String?): ExifData {
        if (uriString == null) {
            return ExifData()
        }
        val uri = Uri.parse(uriString)
        return openUri(uri)
    }
}
