/*
 * Describes one backup run. start takes Params and returns a Result, while progress along the way
 * goes to the listener given to setListener as Progress values, each carrying a Step and optional
 * counts. Result is sealed, so callers can branch over Empty, Success, Failure, LimitedSuccess and
 * Skip; LimitedSuccess and Skip carry an enum reason with an integer code. TotalCount and
 * CompleteCount wrap per-category maps of counts.
 */
package app.backup

import app.media.MediaCategory

interface BackupTask {
    data class Params(
        val trigger: String,
        val isForceBackupOnUploadLimit: Boolean,
        val isForceBackupOnServerLoad: Boolean
    )

    data class ItemInfo(
        val backupTarget: MediaCategory,
        val contentUriString: String
    )

    data class Count(
        val backedUpCount: Int,
        val nonBackedUpCount: Int
    )

    class TotalCount(
        private val items: Map<MediaCategory, Count>
    ) {
        /**
         * Fixed at construction as the sum of both counts over all categories; for example {A:
         * Count(3, 1), B: Count(2, 0)} gives 5 + 1 = 6.
         */
        val total: Int = backedUpCount + countNonBackedUp()

        /**
         * Also fixed at construction, and true for an empty map because the sum is then 0.
         */
        val isNoneToBackUp: Boolean = countNonBackedUp() == 0

        /**
         * Unlike total, this getter sums the map again on every read.
         */
        val backedUpCount: Int
            get() = items.values.sumOf { it.backedUpCount }

        val count: Map<MediaCategory, Count>
            get() = items

        private fun countNonBackedUp(): Int = items.values.sumOf { it.nonBackedUpCount }

        /**
         * Equality and hash depend on items alone, since total and isNoneToBackUp are derived from
         * it.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TotalCount) return false

            if (items != other.items) return false

            return true
        }

        override fun hashCode(): Int {
            return items.hashCode()
        }

        override fun toString(): String {
            return "TotalCount(items=$items)"
        }

    }

    data class ErrorItem(
        val id: String,
        val filePath: String
    )

    data class CompleteCount(
        private val item: Map<MediaCategory, Int>
    ) {
        /**
         * Returns defaultValue when the category has no entry.
         */
        fun getCount(target: MediaCategory, defaultValue: Int): Int {
            return item[target] ?: defaultValue
        }
    }

    sealed class Result {
        object Empty : Result()

        data class Success(
            val totalCount: TotalCount,
            val completeCount: CompleteCount,
            val tooLargeFilesExist: Boolean
        ) : Result() {
            /**
             * Rejects any TotalCount whose non-backed-up count is above zero: Count(3, 0) gives 3
             * == 3 and passes, while Count(3, 1) gives 3 != 4 and throws.
             */
            init {
                if ((totalCount.backedUpCount) != totalCount.total)
                    throw IllegalArgumentException("backedUpCount must be equal to allFilesCount.")
            }
        }

        data class Failure(
            val errorCode: Int,
            val errorId: String,
            val errorMessage: String?
        ) : Result()

        data class LimitedSuccess(
            val totalCount: TotalCount,
            val errorItem: ErrorItem?,
            val isForceBackupOnServerLoad: Boolean,
            val finishedState: LimitedSuccess.LimitReason
        ) : Result() {
            enum class LimitReason(val code: Int) {
                SKIPPED_FILES_EXIST(10),
                UPLOAD_LIMIT(11),
                UPLOAD_LIMIT_ON_SERVER_LOAD(12)
            }
        }

        data class Skip(
            val finishedState: Skip.SkipReason
        ) : Result() {
            enum class SkipReason(val code: Int) {
                UNKNOWN(-1),
                EXECUTING_BACKUP(20),
                SCHEDULED_BACKUP_OFF(21),
                NEED_CONFIRM_RESTORE_CONTACT(22),
                NEITHER_TIME_ELAPSED_NOR_USER_START(23)
            }
        }
    }

    data class Progress(
        val step: Step,
        val totalCount: TotalCount?,
        val itemInfo: ItemInfo?
    ) {
        enum class Step {
            INITIALIZE,
            PREPARE,
            UPLOAD,
            UPLOAD_FILE,
            FINALIZE
        }
    }

    interface ProgressListener {
        fun onProgress(progress: Progress)
    }

    fun start(params: Params): Result

    fun stop()

    fun setListener(listener: ProgressListener?)
}
