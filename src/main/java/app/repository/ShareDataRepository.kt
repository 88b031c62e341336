package app.repository

import java.io.File

/**
 * The contacts files that a restore leaves under cache/share_data (the FileProvider's share_data
 * path) to hand them to another app.
 */
interface ShareDataRepository {
    /** The downloaded contacts file. */
    fun vcfFile(): File

    /** The Shift_JIS copy converted from it. */
    fun tempFile(): File
}
