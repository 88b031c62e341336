package app.clients

import android.net.Uri
import app.model2.MediaType.MediaCategory
import app.model2.SizeRange
import app.model2.UnixtimePeriod
import app.result.BoxResult

/**
 * The device's MediaStore as the use cases read and write it. ClientFactory.createPermissionClient
 * serves it through MediaStoreDataSource.
 */
interface MediaStoreGateway {
    fun scanPaths(paths: Array<String>, mimeTypes: Array<String>?)

    fun countMediaFiles(): BoxResult<Int>

    fun countImagesByPeriod(period: UnixtimePeriod): BoxResult<Int>

    fun countVideosByPeriod(period: UnixtimePeriod): BoxResult<Int>

    fun countFilesBySize(sizeRange: SizeRange): BoxResult<Int>

    fun directoryExists(dir: String): BoxResult<Boolean>

    /**
     * Creates a new media file named fileName under dir and hands its Uri to storeFun, which
     * writes the content.
     */
    fun createMediaFile(dir: String, fileName: String, mediaType: MediaCategory, storeFun: (Uri) -> BoxResult<Uri>): BoxResult<Uri>
}
