/*
 * Converts a serialized assertion-options reply into Play Services FIDO2 request options.
 * toRequestOptions builds one credential descriptor per allowed credential, then adds the
 * challenge, timeout and rpId. It throws if allowCredentials, challenge, timeout or rpId is null.
 */
package jp.co.weltalin.yconnect.sso.fido.response

import android.util.Base64
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import kotlinx.serialization.Serializable

/**
 * Assertion options response
 *
 * @property status
 * @property errorMessage
 * @property challenge
 * @property timeout
 * @property rpId
 * @property allowCredentials
 */
@Serializable
data class AssertionOptionsResponse(
    val status: String,
    val errorMessage: String,
    val challenge: String? = null,
    val timeout: Double? = null,
    val rpId: String? = null,
    val allowCredentials: List<AllowCredential>? = null
) {
    fun toRequestOptions(): PublicKeyCredentialRequestOptions {
        // Each id is URL-safe Base64 without padding and is decoded to raw bytes; type and
        // transports pass through unchanged.
        val allowList = allowCredentials!!.map {
            PublicKeyCredentialDescriptor(
                it.type,
                Base64.decode(it.id, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                it.transports
            )
        }
        // The challenge string is used as its UTF-8 bytes, not Base64-decoded; a timeout of 60000
        // becomes 60.0 seconds.
        return PublicKeyCredentialRequestOptions.Builder()
            .setChallenge(challenge!!.toByteArray())
            // timeout is given in milliseconds
            .setTimeoutSeconds(timeout!! / 1000)
            .setRpId(rpId!!)
            .setAllowList(allowList)
            .build()
    }

    /**
     * True only when the list exists and holds at least one credential.
     */
    fun hasAllowCredentials(): Boolean {
        return !allowCredentials.isNullOrEmpty()
    }
}
