package app.prefs

import android.content.Context
import android.content.pm.PackageManager

/**
 * Read-only key/value settings of this build, taken from the application's meta-data in the
 * manifest (for example a carrier build's "is_ym_prein"). load() reads them once; a key that the
 * manifest does not set reads as null.
 */
class KeyValueStore(private val context: Context) {

    private val values = HashMap<String, String>()

    fun load() {
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData ?: return
        // The manifest parser stores "true" as a Boolean and digits as an Int, so every value is
        // kept in its string form.
        for (key in metaData.keySet()) {
            @Suppress("DEPRECATION")
            metaData.get(key)?.let { values[key] = it.toString() }
        }
    }

    fun getString(key: String): String? = values[key]
}
