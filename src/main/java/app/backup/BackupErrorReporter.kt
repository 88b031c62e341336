/*
 * Filters backup errors before they reach CrashReporter: a TaskException whose code is in a fixed
 * list is dropped, and anything else is recorded with the caller's extra key-value info.
 */
package app.backup

import android.content.Context
import app.util.CrashReporter
import jp.co.weltalin.android.ybackup.exceptions.TaskException

class BackupErrorReporter {
    companion object ErrorHelper {
        private val ignoredErrorCodes = intArrayOf(4, 1, 304, 302, 401, 2)

        /**
         * Unwraps only one level, giving the direct cause, or the throwable itself when it has no
         * cause.
         */
        private fun getRootCause(throwable: Throwable): Throwable {
            return throwable.cause ?: throwable
        }

        private fun isIgnoredCode(code: Int): Boolean {
            for (ignoredCode in ignoredErrorCodes) {
                if (ignoredCode == code) {
                    return true
                }
            }
            return false
        }

        fun isIgnorable(throwable: Throwable): Boolean {
            return throwable is TaskException && isIgnoredCode(throwable.code)
        }

        @JvmStatic
        fun report(context: Context, throwable: Throwable, additionalInfo: HashMap<String, String>) {
            if (isIgnorable(throwable)) return

            CrashReporter.recordException(context, getRootCause(throwable), additionalInfo)
        }
    }
}
