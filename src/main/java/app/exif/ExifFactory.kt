package app.exif

import android.net.Uri
import java.io.File

/**
 * Factory to create [ExifData].
 */
interface ExifFactory {
    // Open exif data by uri in to [ContentProvider].
    fun openUri(uri: Uri?): ExifData
    // Open exif data by [File].
    fun openFile(file: File): ExifData
    // Open exif data by uri string.
    fun openPath(uriString: String?): ExifData
}
