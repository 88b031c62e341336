/*
 * Abstraction for loading license text, declared to throw IOException when reading fails.
 */
package app.license

import java.io.IOException

interface LicenseReader {
    @Throws(IOException::class)
    fun readLicense(): String
}
