/*
 * Reads the bundled license.txt asset as one string and closes the reader afterwards; a missing or
 * unreadable asset surfaces as IOException.
 */
package app.license

import android.content.Context
import java.io.IOException

class AssetLicenseReader(private val context: Context) : LicenseReader {

    @Throws(IOException::class)
    override fun readLicense(): String {
        return context.assets.open("license.txt").bufferedReader().use { reader ->
            reader.readText()
        }
    }
}
