/*
 * Downloads the update-notice JSON over HTTP and keeps a copy in `update.json` for the local
 * source. It records the download time through `setLastCachedTime`, which the repository uses to
 * decide between remote and local reads. The URL comes from preferences when one is set, and from
 * a built-in default otherwise.
 */
package app.versioncheck

import android.content.Context
import app.clients.CustomLoggerClient
import app.prefs.PrefsStore
import app.result.BoxResult
import app.update.HttpClient
import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNotice
import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNoticeParser
import org.json.JSONObject
import java.io.OutputStreamWriter

class UpdateCheckRemoteDataSource (
    private val context: Context,
    private val updateCheckConfig: UpdateCheckConfig,
    private val updateNoticeEntityMapper: UpdateNoticeParser,
    private val deviceDateTimeProvider: CustomLoggerClient
) : UpdateCheckDataSource {

    /**
     * Example: a stored URL of "" or null falls back to `DEFAULT_UPDATE_JSON_URL`, and any
     * non-empty value is used as is.
     */
    private fun getRemoteUrl(): String {
        return PrefsStore.getString("update_json_url")?.takeIf {
            it.isNotEmpty()
        } ?: DEFAULT_UPDATE_JSON_URL
    }

    private fun writeFile(context: Context, fileName: String, content: String) {
        OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE)).use {
            it.write(content)
            it.flush()
        }
    }

    override fun getUpdateNotices(forceRefresh: Boolean): BoxResult<List<UpdateNotice>> {
        return try {
            // A null response body becomes a failure carrying an `IllegalStateException`.
            HttpClient().executeRequest(HttpClient.getDefaultMethod(), getRemoteUrl())?.let {
                // Keep a local copy so the local data source can serve it later
                writeFile(context, "update.json", it)
                // The file and cache time are written before parsing, so a body that later fails
                // JSON parsing still replaces the local copy and resets the cache time.
                updateCheckConfig.setLastCachedTime(deviceDateTimeProvider.currentTimeMillis())
                JSONObject(it).let { json ->
                    BoxResult.success(updateNoticeEntityMapper.parseNotices(json))
                }
            } ?: BoxResult.failure(IllegalStateException("failure_get_remote_unexpected error"))
        } catch (e: Exception) {
            // Network, file and parsing exceptions are all returned as failures instead of being
            // thrown.
            BoxResult.failure(e)
        }
    }

    companion object {
        private const val DEFAULT_UPDATE_JSON_URL = "https://files.example/dl/backup/android/update.json"
    }
}
