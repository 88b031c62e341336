/*
 * Stores FIDO login timestamps keyed by string in insertion order, and serializes the whole map to
 * JSON with Gson through toString. Each override only forwards to LinkedHashMap, pinning the value
 * type to FidoLog.
 */
package jp.co.weltalin.yconnect.data.storage

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class FidoLogList : LinkedHashMap<String, FidoLogList.FidoLog>() {
    data class FidoLog(
        @SerializedName("fido_last_failure_time") var lastFailureTime: Long,  // Fido ログイン失敗時刻
        @SerializedName("fido_last_promotion_time") var lastPromotionTime: Long // Fido ログイン登録を促した時刻
    )

    override fun containsKey(key: String): Boolean {
        return super.containsKey(key)
    }

    override fun containsValue(value: FidoLog): Boolean {
        return super.containsValue(value)
    }

    override operator fun get(key: String): FidoLog? {
        return super.get(key)
    }

    override val entries: MutableSet<MutableMap.MutableEntry<String, FidoLog>>
        get() = super.entries

    override val keys: MutableSet<String>
        get() = super.keys

    override fun getOrDefault(key: String, defaultValue: FidoLog): FidoLog {
        return super.getOrDefault(key, defaultValue)
    }

    override val size: Int
        get() = super.size

    override val values: MutableCollection<FidoLog>
        get() = super.values

    override fun remove(key: String): FidoLog? {
        return super.remove(key)
    }

    override fun remove(key: String, value: FidoLog): Boolean {
        return super.remove(key, value)
    }

    /**
     * An empty map yields "" rather than Gson's "{}". Otherwise each key maps to an object with
     * fido_last_failure_time and fido_last_promotion_time fields.
     */
    override fun toString(): String {
        return if (this.size == 0) {
            ""
        } else {
            val gson = Gson()
            gson.toJson(this)
        }
    }
}
