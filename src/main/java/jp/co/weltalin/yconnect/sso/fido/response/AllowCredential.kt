package jp.co.weltalin.yconnect.sso.fido.response

import com.google.android.gms.fido.common.Transport
import fido.TransportListSerializer
import kotlinx.serialization.Serializable

/**
 * Credential response
 *
 * @property type
 * @property id
 * @property transports
 */
@Serializable
data class AllowCredential(
    val type: String,

    val id: String,

    @Serializable(TransportListSerializer::class) val transports: List<Transport>
)
