/*
 * Holds one KeyValueStore shared app-wide; init must run before any getter, because the getters
 * dereference it with !!.
 */
package app.prefs

import android.content.Context

object PrefsStore {


    private var store: KeyValueStore? = null

    /**
     * Synchronized and idempotent, so repeat calls keep the first loaded store.
     */
    @JvmStatic
    @Synchronized
    fun init(context: Context) {
        if (store != null) {
            return
        }
        store = KeyValueStore(context).apply { load() }
    }

    @JvmStatic
    fun getBoolean(key: String, defValue: Boolean): Boolean {
        val string = store!!.getString(key)
        // A missing or empty value gives defValue; otherwise only "true", in any letter case,
        // reads as true.
        return if (string.isNullOrEmpty()) defValue else string.toBoolean()
    }

    fun getString(key: String): String? {
        val string = store!!.getString(key)
        return if (string.isNullOrEmpty()) null else string
    }

}
