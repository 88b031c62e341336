/*
 * Serves update notices from the app-private file `update.json`, the file the remote source writes
 * after each successful download. It reads the file as UTF-8 text, parses it with `JSONObject`,
 * and hands the object to the notice parser.
 */
package app.versioncheck

import android.content.Context
import app.result.BoxFailure
import app.result.BoxResult
import app.result.BoxSuccess
import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNotice
import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNoticeParser
import org.json.JSONObject

class UpdateCheckLocalDataSource (
    private val context: Context,
    private val updateNoticeEntityMapper: UpdateNoticeParser
) : UpdateCheckDataSource {

    private fun readFile(context: Context, name: String): BoxResult<String> {
        return context.openFileInput(name).use {
            // The buffer is sized from `available()` and filled with a single `read` call.
            val inputBuffer = ByteArray(it.available())
            it.read(inputBuffer)
            BoxResult.success(String(inputBuffer, Charsets.UTF_8))
        }
    }

    /**
     * `forceRefresh` has no effect here. A missing file or malformed JSON throws, and the catch
     * below turns it into a failure.
     */
    override fun getUpdateNotices(forceRefresh: Boolean): BoxResult<List<UpdateNotice>> {
        return try {
            when (val fileResult = readFile(context, "update.json")) {
                is BoxSuccess -> JSONObject(fileResult.value).let { json ->
                    BoxResult.success(updateNoticeEntityMapper.parseNotices(json))
                }
                is BoxFailure -> BoxResult.failure(fileResult.error)
            }
        } catch (e: Exception) {
            BoxResult.failure(e)
        }
    }
}
