/*
 * Counts and creates images and videos in the device's shared media storage, picking between
 * direct file access on legacy storage and MediaStore records on scoped storage. Count methods
 * build a SQL-style selection with placeholders, and queryIds runs it and returns the row count
 * wrapped in a BoxResult. File creation takes a caller-supplied storeFun that writes the bytes to
 * a given Uri. On legacy storage the Uri points at a unique file and a media scan follows the
 * write. Otherwise a pending MediaStore row is inserted first and has its pending flag cleared
 * only after storeFun succeeds; on any failure the row is deleted.
 */
package app.mediastore

import android.annotation.TargetApi
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.model2.MediaType.MediaCategory
import app.model2.SizeRange
import app.model2.UnixtimePeriod
import app.result.BoxFailure
import app.result.BoxResult
import app.result.BoxSuccess
import app.clients.MediaStoreGateway
import java.io.File

class MediaStoreDataSource(context: Context) : MediaStoreGateway {

    /**
     * The application context is kept so this long-lived object does not hold on to a caller's
     * Activity.
     */
    private val context: Context = context.applicationContext

    private fun buildMediaTypeSelection(): String
            = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN(?, ?)"

    /**
     * Builds an inclusive range on one column; for "datetaken" it yields "datetaken >= ? AND
     * datetaken <= ?", so two bind arguments (low, then high) are needed.
     */
    private fun buildRangeSelection(column: String): String
            = "%1\$s >= ? AND %1\$s <= ?".format(column)

    /**
     * Used only for cleanup after a failed publish, so errors are swallowed and reported as zero
     * deleted rows.
     */
    private fun deleteQuietly(uri: Uri): Int {
        val delCount = try {
            context.contentResolver.delete(uri, null, null)
        }
        catch (ex: Exception) {
            0
        }

        return delCount
    }

    /**
     * Setting IS_PENDING to 0 makes the row visible to other apps; success means the update
     * touched at least one row, and below Android Q it always reports false.
     */
    private fun clearPendingFlag(uri: Uri): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues(1)
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                context.contentResolver.update(uri, values, null, null) > 0
            }
            else
                false
        }
        catch (ex: IllegalStateException) {
            false
        }
    }

    /**
     * Makes retryCount + 1 attempts with a one-second sleep between them; with retryCount 2 that
     * is up to three attempts and two seconds of waiting, and a negative count makes no attempt.
     */
    private fun retryClearPendingFlag(uri: Uri, retryCount: Int): Boolean {
        if (retryCount < 0)
            return false

        for (count in 0..retryCount) {
            val res = clearPendingFlag(uri)
            if (res)
                return true

            if (count == retryCount)
                return false

            Thread.sleep(1000)

            if (count == retryCount)
                return false
        }

        return false
    }

    /**
     * LIKE with a trailing % matches every row whose relative path starts with the given folder,
     * including subfolders.
     */
    private fun queryIdsByRelativePath(relativePath: String): BoxResult<Int> {
        val collection = MediaStore.Files.getContentUri("external_primary")
        val selection = "${MediaStore.Files.FileColumns.RELATIVE_PATH} LIKE ?"
        return queryIds(collection, selection, arrayOf("${relativePath}%"))
    }

    /**
     * Returns the plain name if free, otherwise appends the formatted counter before the
     * extension; with "(%d)", "photo.jpg" becomes "photo(1).jpg", then "photo(2).jpg", and "notes"
     * becomes "notes(1)".
     */
    private fun uniqueFile(destination: File, fileName: String, format: String): File? {
        var file = File(destination, fileName)
        val original = file
        if (!file.exists())
            return file

        for (i in 1..Int.MAX_VALUE) {
            val appendix = String.format(format, i)
            file = if (original.extension == "")
                File(destination, String.format("%s%s", original.nameWithoutExtension, appendix))
                else
                File(destination, String.format("%s%s.%s", original.nameWithoutExtension, appendix, original.extension))

            if (!file.exists())
                return file
        }

        return null
    }

    /**
     * The row starts pending so the file stays hidden until its content is written and the flag is
     * cleared.
     */
    private fun insertPendingRecord(collection: Uri, relativePath: String, fileName: String): Uri {
        val record = ContentValues(3).apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        return try {
            context.contentResolver.insert(collection, record)
                ?: throw RuntimeException("uri is null")
        }
        catch (ex: IllegalStateException) {
            // 登録に失敗した場合は表示名を変えて再登録する
            val fName = "repaired_" + fileName
            record.put(MediaStore.MediaColumns.DISPLAY_NAME, fName)
            context.contentResolver.insert(collection, record)
                ?: throw RuntimeException("uri is null")
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private fun isLegacyStorage(): Boolean {
        // Below Android Q there is no scoped storage, so direct file paths are always used.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            true
        else
            Environment.isExternalStorageLegacy()
    }

    override fun scanPaths(paths: Array<String>, mimeTypes: Array<String>?) {
        MediaScannerConnection.scanFile(context, paths, mimeTypes, null)
    }

    /**
     * Only the _ID column is projected because the caller needs the row count, not the data; the
     * cursor is closed by use, and any query exception becomes a failure.
     */
    private fun queryIds(uri: Uri, selection: String?, selectionArg: Array<String>?): BoxResult<Int> {
        return try {
            val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID), selection, selectionArg, null)
                    ?: return BoxResult.failure(RuntimeException("cursor is null"))
            cursor.use {
                BoxResult.success(it.count)
            }
        }
        catch (ex: Exception) {
            BoxResult.failure(ex)
        }
    }

    override fun countMediaFiles(): BoxResult<Int> {
        val collection = MediaStore.Files.getContentUri("external")
        val selection = buildMediaTypeSelection()
        val selectionArg = arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
                                   MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())

        return queryIds(collection, selection, selectionArg)
    }

    override fun countImagesByPeriod(period: UnixtimePeriod): BoxResult<Int> {
        val collection = MediaStore.Images.Media.getContentUri("external")
        val selection = buildRangeSelection(MediaStore.Images.Media.DATE_TAKEN)
        val selectionArg = arrayOf(period.start.toString(), period.end.toString())

        return queryIds(collection, selection, selectionArg)
    }

    override fun countVideosByPeriod(period: UnixtimePeriod): BoxResult<Int> {
        val collection = MediaStore.Video.Media.getContentUri("external")
        val selection = buildRangeSelection(MediaStore.Video.Media.DATE_TAKEN)
        val selectionArg = arrayOf(period.start.toString(), period.end.toString())

        return queryIds(collection, selection, selectionArg)
    }

    override fun countFilesBySize(sizeRange: SizeRange): BoxResult<Int> {
        val collection = MediaStore.Files.getContentUri("external")
        // Bind arguments follow placeholder order: the two media types first, then minimum and
        // maximum size.
        val selection = buildMediaTypeSelection() + " AND " + buildRangeSelection(MediaStore.Files.FileColumns.SIZE)
        val selectionArg = arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
                                   MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
                                   sizeRange.min.toString(), sizeRange.max.toString())

        return queryIds(collection, selection, selectionArg)
    }

    @TargetApi(Build.VERSION_CODES.Q)
    override fun directoryExists(dir: String): BoxResult<Boolean> {

        if (isLegacyStorage()) {
            val file = File(Environment.getExternalStorageDirectory(), dir)
            return BoxResult.success(file.exists())
        }
        else {
            // The trailing slash keeps "DCIM/App" from also matching "DCIM/Apple/"; a folder with
            // no indexed media rows is reported as absent.
            val lastFolderSeparator = if (dir.endsWith("/")) dir else dir + "/"
            val checkResult = queryIdsByRelativePath(lastFolderSeparator)

            return when (checkResult) {
                is BoxSuccess -> {
                    BoxResult.success(checkResult.value > 0)
                }
                is BoxFailure -> {
                    BoxResult.failure(checkResult.error)
                }
            }
        }
    }

    private fun createInExternalStorage(dir: String, fileName: String, storeFun: (Uri) -> BoxResult<Uri>): BoxResult<Uri> {
        val destFile = File(Environment.getExternalStorageDirectory(), dir)
        val uniqueFile = uniqueFile(destFile, fileName, "(%d)")
            ?: return BoxResult.failure(RuntimeException("can not create unique file path"))
        val uri = Uri.fromFile(uniqueFile)

        // A BoxFailure from storeFun is passed back unchanged, and the scan runs only after a
        // successful write so the new file gets indexed.
        return try {
            val boxResult = storeFun.invoke(uri)
            when (boxResult) {
                is BoxSuccess -> {
                    scanPaths(arrayOf(uniqueFile.absolutePath), null)
                    BoxResult.success(uri)
                }
                is BoxFailure -> {
                    boxResult
                }
            }
        }
        catch (ex: Exception) {
            BoxResult.failure(ex)
        }
    }

    private fun publishInMediaStore(uri: Uri, relativePath: String, fileName: String, storeFun: (Uri) -> BoxResult<Uri>): BoxResult<Uri> {
        // Declared outside try so the catch block can delete a row that was inserted before the
        // failure; if the insert itself fails it stays null and nothing is deleted.
        var recordUri: Uri? = null
        return try {
            val insertedUri = insertPendingRecord(uri, relativePath, fileName)
            recordUri = insertedUri
            val boxResult = storeFun.invoke(insertedUri)

            when (boxResult) {
                is BoxSuccess -> {
                    val withinRetryCount = 2
                    if (!retryClearPendingFlag(insertedUri, withinRetryCount))
                        throw RuntimeException("failed to drop pending flag")
                }
                is BoxFailure -> {
                    // Rethrowing routes a storeFun failure through the same cleanup path as
                    // exceptions.
                    throw boxResult.error
                }
            }

            BoxResult.success(insertedUri)
        }
        catch (ex: Exception) {
            recordUri?.apply { deleteQuietly(this) }
            BoxResult.failure(ex)
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    override fun createMediaFile(dir: String, fileName: String, mediaType: MediaCategory, storeFun: (Uri) -> BoxResult<Uri>): BoxResult<Uri> {

        if (isLegacyStorage())
            return createInExternalStorage(dir, fileName, storeFun)

        // On scoped storage dir is used as the MediaStore relative path, and the media category
        // chooses the collection the record is inserted into.
        val mediaCollectionUri = when (mediaType) {
            is MediaCategory.ImageType -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            is MediaCategory.VideoType -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }

        return publishInMediaStore(mediaCollectionUri, dir, fileName, storeFun)
    }
}
