/*
 * Builds string-keyed parameter maps for analytics logging, one builder per event, and each call
 * returns a new HashMap. The AnalyticsParams object only forwards its static methods to one shared
 * ParamFactory, so Java code can call them as statics while Kotlin code can also reach the factory
 * directly. Most maps carry an act value naming the event, but errorParams and fileItemParams set
 * none. Events that count files go through addCountFields, which adds a one-decimal, truncated
 * percentage plus the raw numerator and denominator. percentText turns a division by zero into
 * "0.0".
 */
package app.backup

import app.util.Preconditions
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Provides the method to generate parameter data for logging.
 */
object AnalyticsParams {
    @JvmField
    val factory = ParamFactory()

    @JvmStatic
    fun resultParams(result: String): HashMap<String, Any> = factory.resultParams(result)
    @JvmStatic
    fun capStopParams(): HashMap<String, String> = factory.capStopParams()
    @JvmStatic
    fun completeParams(backupCount: Int, allFileCount: Int): HashMap<String, String>
            = factory.completeParams(backupCount, allFileCount)
    @JvmStatic
    fun errorParams(code: Int, message: String?): HashMap<String, String>
            = factory.errorParams(code, message)
    @JvmStatic
    fun fileItemParams(itemType: String, fileName: String, fileSize: Long): HashMap<String, String>
            = factory.fileItemParams(itemType, fileName, fileSize)
    @JvmStatic
    fun infinityCapStopParams(capTTL: Long, backupCount: Int, allFileCount: Int): HashMap<String, String>
            = factory.infinityCapStopParams(capTTL, backupCount, allFileCount)
    @JvmStatic
    fun mobStopParams(): HashMap<String, String> = factory.mobStopParams()
    @JvmStatic
    fun noTargetStopParams(): HashMap<String, String> = factory.noTargetStopParams()
    /**
     * Passes the counts through unchanged, so they are logged under the same count keys as
     * stopParams and completeParams.
     */
    @JvmStatic
    fun otherStopParams(numerator: Int, denominator: Int, isBackgroundActivity: Boolean): HashMap<String, String>
            = factory.otherStopParams(numerator, denominator, isBackgroundActivity)
    @JvmStatic
    fun overlapParams(): HashMap<String, String> = factory.overlapParams()
    @JvmStatic
    fun quotaLimitParams(): HashMap<String, String> = factory.quotaLimitParams()
    @JvmStatic
    fun quotaOverStopParams(): HashMap<String, String> = factory.quotaOverStopParams()
    @JvmStatic
    fun searchParams(isSearched: Boolean): HashMap<String, String> = factory.searchParams(isSearched)
    @JvmStatic
    fun serverStopParams(): HashMap<String, String> = factory.serverStopParams()
    @JvmStatic
    fun sizeTooLargeParams(): HashMap<String, String> = factory.sizeTooLargeParams()
    @JvmStatic
    fun startParams(trigger: String, referrer: String, isTargetAddressbook: Boolean,
            isTargetImage: Boolean, isTargetVideo: Boolean, mobileUploadLimit: Long, isTriggeredByUser: Boolean)
            : HashMap<String, String>
            = factory.startParams(trigger, referrer, isTargetAddressbook, isTargetImage, isTargetVideo,
                    mobileUploadLimit, isTriggeredByUser)
    @JvmStatic
    fun stopParams(backupCount: Int, allFileCount: Int): HashMap<String, String>
            = factory.stopParams(backupCount, allFileCount)
    @JvmStatic
    fun thumbParams(status: String, uniqId: String, code: Int, message: String?): HashMap<String, String>
            = factory.thumbParams(status, uniqId, code, message)
    /**
     * The result allows null values because the factory stores the network value even when it is
     * null.
     */
    @JvmStatic
    fun uploadParams(network: String?, type: String?, uniqId: String?, fileSize: Long,
            remainingCapSize: Long, isForceBackupOnUploadLimit: Boolean,
            isForceBackupOnServerLoad: Boolean, totalUploadSize: Long, exifModel: String?)
            : HashMap<String, String?>
            = factory.uploadParams(network, type, uniqId, fileSize, remainingCapSize,
                    isForceBackupOnUploadLimit, isForceBackupOnServerLoad, totalUploadSize, exifModel)
    @JvmStatic
    fun yconnectParams(status: String, message: String): HashMap<String, String>
            = factory.yconnectParams(status, message)

    /**
     * Generates a parameter data for logging.
     */
    class ParamFactory {
        // Returns Any-valued entries, like typedEventParams, although both values here are
        // strings.
        fun resultParams(result: String): HashMap<String, Any> {
            return hashMapOf<String, Any>("act" to "result", "stat" to result)
        }

        fun capStopParams(): HashMap<String, String> {
            val map = HashMap<String, String>()
            map["act"] = "cap_stop"
            return map
        }

        // Example: 2 of 3 files backed up gives percnt "66.6", num_cnt "2", den_cnt "3" and act
        // "complete".
        fun completeParams(backupCount: Int, allFileCount: Int): HashMap<String, String> {
            val map = HashMap<String, String>()
            addCountFields(map, backupCount, allFileCount)
            map["act"] = "complete"
            return map
        }

        // No act key is set here, and errmsg is added only when the message is neither null nor
        // empty.
        fun errorParams(code: Int, message: String?): HashMap<String, String> {
            val map = HashMap<String, String>()
            map["errcod"] = code.toString()
            if (!message.isNullOrEmpty()) {
                map["errmsg"] = message
            }
            return map
        }

        fun fileItemParams(itemType: String, fileName: String, fileSize: Long): HashMap<String, String> {
            // "image" maps to "photo" and "video" to "mv"; any other value maps to an empty code,
            // which is still stored under typ.
            val typeCode = when (itemType) {
                "image" -> "photo"
                "video" -> "mv"
                else -> ""
            }

            val map = HashMap<String, String>()
            map["typ"] = typeCode
            map["fsize"] = fileSize.toString()
            map["fname"] = fileName
            return map
        }

        // capTTL is stored as its decimal string with no unit conversion.
        fun infinityCapStopParams(capTTL: Long, backupCount: Int, allFileCount: Int):
                HashMap<String, String> {
            val map = HashMap<String, String>()
            addCountFields(map, backupCount, allFileCount)
            map["act"] = "infinity_cap_stop"
            map["cap_ttl"] = capTTL.toString()
            return map
        }

        fun mobStopParams(): HashMap<String, String> {
            val map = HashMap<String, String>()
            map["act"] = "mob_stop"
            return map
        }

        fun noTargetStopParams(): HashMap<String, String> {
            val map = HashMap<String, String>()
            map["act"] = "no_target_stop"
            return map
        }

        // Writes the same count fields as stopParams, with numerator as num_cnt and denominator as
        // den_cnt; qualifi is added only for background activity.
        fun otherStopParams(numerator: Int, denominator: Int, isBackgroundActivity: Boolean): HashMap<String, String> {
            val map = HashMap<String, String>()
            addCountFields(map, numerator, denominator)
            map["act"] = "oth_stop"

            if (isBackgroundActivity) {
                map["qualifi"] = "bg_activity"
            }
            return map
        }

        fun overlapParams(): HashMap<String, String> {
            val map = HashMap<String, String>()
            map["act"] = "overlap"
            return map
        }

        fun quotaLimitParams(): HashMap<String, String> {
            val map = HashMap<String, String>()
            map["act"] = "quota_limit"
            return map
        }

        fun quotaOverStopParams(): HashMap<String, String> {
            val map = HashMap<String, String>()
            map["act"] = "quota_over_stop"
            return map
        }

        fun searchParams(isSearched: Boolean): HashMap<String, String> {
            val map = HashMap<String, String>()
            // The when covers both Boolean values, so exactly one of the two actions is stored.
            map["act"] = when (isSearched) {
                true -> "file_search"
                false -> "search_skip"
            }
            return map
        }

        fun serverStopParams(): HashMap<String, String> {
            val map = HashMap<String, String>()
            map["act"] = "svr_stop"
            return map
        }

        fun sizeTooLargeParams(): HashMap<String, String> {
            val map = HashMap<String, String>()
            map["act"] = "size_too_large"
            return map
        }

        fun startParams(trigger: String, referrer: String, isTargetAddressbook: Boolean, isTargetImage: Boolean, isTargetVideo: Boolean, mobileUploadLimit: Long, isTriggeredByUser: Boolean): HashMap<String, String> {
            val map = HashMap<String, String>()
            map["act"] = "start"
            map["trg"] = trigger
            // An empty referrer leaves out the ref key rather than storing an empty value.
            if (referrer.isNotEmpty()) {
                map["ref"] = referrer
            }
            // The three target flags are always present as "on" or "off", so a missing key cannot
            // stand for off.
            map["adrs"] = if (isTargetAddressbook) "on" else "off"
            map["pic"] = if (isTargetImage) "on" else "off"
            map["mv"] = if (isTargetVideo) "on" else "off"
            // The limit is stored as given, including zero or negative values.
            map["lmt"] = mobileUploadLimit.toString()

            // qualifi is added only for user-triggered starts, so automatic starts have no
            // qualifier key.
            if (isTriggeredByUser) {
                map["qualifi"] = "manual"
            }
            return map
        }

        fun stopParams(backupCount: Int, allFileCount: Int): HashMap<String, String> {
            val map = HashMap<String, String>()
            addCountFields(map, backupCount, allFileCount)
            map["act"] = "stop"
            return map
        }

        // The error code is always included, even for a successful status, and errmsg is added
        // only when the message is non-empty.
        fun thumbParams(status: String, uniqId: String, code: Int, message: String?):
                HashMap<String, String> {
            val map = HashMap<String, String>()
            map["act"] = "thumb"
            map["stat"] = status
            map["uniqid"] = uniqId
            map["typ"] = "mv" // fixed
            map["errcod"] = code.toString()
            if (!message.isNullOrEmpty()) {
                map["errmsg"] = message!!
            }
            return map
        }

        // Values may be null because ntwk is stored even when network is null, which leaves the
        // key present with a null value; typ, uniqid and pmodel are left out when null or empty.
        fun uploadParams(network: String?, type: String?, uniqId: String?,
                fileSize: Long, remainingCapSize: Long,
                isForceBackupOnUploadLimit: Boolean, isForceBackupOnServerLoad: Boolean,
                totalUploadSize: Long, exifModel: String?): HashMap<String, String?> {
            val map = HashMap<String, String?>()
            map["act"] = "upload"
            map["ntwk"] = network
            if (!type.isNullOrEmpty()) {
                map["typ"] = type!!
            }
            if (!uniqId.isNullOrEmpty()) {
                map["uniqid"] = uniqId!!
            }
            // size holds the running total passed in, while fsize just below holds this one file's
            // size.
            map["size"] = totalUploadSize.toString()

            map["fsize"] = fileSize.toString()
            // A negative remaining capacity such as -1 leaves out csize, while zero is still
            // logged.
            if (remainingCapSize >= 0) {
                map["csize"] = remainingCapSize.toString()
            }
            // Each force flag becomes "restart" when set and "normal" otherwise.
            map["mob_lmt"] = when (isForceBackupOnUploadLimit) {
                true -> "restart"
                false -> "normal"
            }
            map["acs_lmt"] = when (isForceBackupOnServerLoad) {
                true -> "restart"
                false -> "normal"
            }
            if (!exifModel.isNullOrEmpty()) {
                map["pmodel"] = exifModel!!
            }
            return map
        }

        // AnalyticsParams does not expose this builder. It adds the current wall-clock time in
        // milliseconds as a Long, which is why the values are Any. Unlike the other builders, an
        // empty message is still stored and only null is skipped.
        fun typedEventParams(action: String, type: String, errorTag: String, message: String?): HashMap<String, Any> {
            val param = hashMapOf<String, Any>(
                    "act" to action,
                    "typ" to type,
                    "systime" to System.currentTimeMillis(),
                    "errtag" to errorTag)
            message?.let { param["errmsg"] = it }
            return param
        }

        // Stores errmsg every time, even when the message is empty, because the parameter is
        // non-null.
        fun yconnectParams(status: String, message: String): HashMap<String, String> {
            val map = HashMap<String, String>()
            map["act"] = "yconnect"
            map["stat"] = status
            map["errmsg"] = message
            return map
        }

        // Returns numerator as a percentage of denominator, truncated to scale decimals. Example:
        // 2 and 3 with scale 1 give 200/3 = 66.66..., cut to "66.6", and 0 of 5 gives "0.0".
        fun percentText(numerator: Int, denominator: Int, scale: Int): String {
            Preconditions.checkArgument(scale >= 0, "scale must be non-negative. " +
                    "eg. scale == 2 -> 2/3=66.66(%), scale == 1 -> 2/3=66.6(%)")
            // This fallback is returned when the division throws, so a zero denominator yields
            // "0.0" at every scale, while 0 of 5 at scale 2 yields "0.00".
            var result = "0.0"
            try {
                result = percentOf(BigDecimal(denominator), BigDecimal(numerator), scale).toString()
            } catch (e: ArithmeticException) {
                // division by zero keeps "0.0"
            }
            return result
        }

        private fun percentOf(denominator: BigDecimal, numerator: BigDecimal, scale: Int): BigDecimal {
            // Multiplying by 100 before dividing makes the scale apply to the percentage.
            // RoundingMode.DOWN truncates toward zero, so -1 of 3 gives "-33.3" at scale 1. A zero
            // divisor throws ArithmeticException, which percentText catches.
            return numerator.multiply(BigDecimal(100)).divide(denominator, scale, RoundingMode.DOWN)
        }

        // Always uses one decimal place and writes into the map it is given, returning that same
        // map; the callers here ignore the return value.
        private fun addCountFields(map: HashMap<String, String>, numerator: Int, denominator: Int):
                HashMap<String, String> {
            map["percnt"] = percentText(numerator, denominator, 1)
            map["num_cnt"] = numerator.toString()
            map["den_cnt"] = denominator.toString()
            return map
        }

    }
}
