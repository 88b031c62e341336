/*
 * Describes a credential, given by its type string and id, to exclude in a FIDO response.
 */
package jp.co.weltalin.yconnect.sso.fido.response

import com.google.android.gms.fido.common.Transport
import fido.TransportListSerializer
import kotlinx.serialization.Serializable

/**
 * TransportListSerializer converts the transports field into a list of Play Services Transport
 * values.
 */
@Serializable
internal data class ExcludeCredential(
    val type: String,
    val id: String,
    @Serializable(with = TransportListSerializer::class)
    val transports: List<Transport>
)
