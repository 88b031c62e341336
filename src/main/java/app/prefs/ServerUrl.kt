package app.prefs

import android.net.Uri

/**
 * The setting server_url, read through PrefsStore like update_json_url, points every server that the code
 * names at one other address (for example the stand-ins in stubs/standin): where it is set, the scheme, host
 * and port of each server address are replaced by its own, and the path and query stay. Unset, every address
 * stays as the code writes it.
 */
object ServerUrl {

    const val KEY = "server_url"

    @JvmStatic
    fun rewrite(url: String): String {
        val base = Uri.parse(PrefsStore.getString(KEY) ?: return url)
        return Uri.parse(url).buildUpon().scheme(base.scheme).encodedAuthority(base.encodedAuthority).build().toString()
    }
}
