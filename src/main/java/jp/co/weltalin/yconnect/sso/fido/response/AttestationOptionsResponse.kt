/*
 * Holds a server reply carrying WebAuthn registration options and converts it into the Google Play
 * services FIDO2 creation options. Every option field defaults to null, so a reply with only
 * status and errorMessage still deserializes. toCreationOptions asserts each field it reads is
 * non-null, so it throws unless rp, user, challenge, pubKeyCredParams, timeout, excludeCredentials
 * and authenticatorSelection are all present.
 */
package jp.co.weltalin.yconnect.sso.fido.response

import android.util.Base64
import com.google.android.gms.fido.fido2.api.common.AttestationConveyancePreference
import com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity
import fido.AttestationConveyanceSerializer
import kotlin.text.Charsets.UTF_8
import kotlinx.serialization.Serializable

@Serializable
internal data class AttestationOptionsResponse(
    val status: String,
    val errorMessage: String,
    val rp: Rp? = null,
    val user: User? = null,
    val challenge: String? = null,
    val pubKeyCredParams: List<PubKeyCredParam>? = null,
    val timeout: Double? = null,
    val excludeCredentials: List<ExcludeCredential>? = null,
    val authenticatorSelection: AuthenticatorSelection? = null,
    @Serializable(with = AttestationConveyanceSerializer::class)
    val attestation: AttestationConveyancePreference? = null,
) {
    fun toCreationOptions(): PublicKeyCredentialCreationOptions {
        val parameters = pubKeyCredParams!!.map {
            PublicKeyCredentialParameters(it.type, it.alg)
        }
        // The user id becomes the UTF-8 bytes of its text, as the challenge does below, while
        // excluded credential ids are Base64-decoded instead.
        val entity = user!!.run {
            PublicKeyCredentialUserEntity(
                id.toByteArray(charset = UTF_8),
                name,
                null,
                displayName,
            )
        }
        // Ids are decoded with the URL-safe alphabet and no padding, and a malformed id makes the
        // decode throw.
        val descriptors = excludeCredentials!!.map {
            PublicKeyCredentialDescriptor(
                it.type,
                Base64.decode(it.id, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), // URLセーフ
                it.transports,
            )
        }
        // timeout is read as milliseconds and divided by 1000, so 60000.0 becomes 60.0 seconds.
        // Only the attachment is copied from authenticatorSelection, and attestation may be passed
        // as null.
        return PublicKeyCredentialCreationOptions.Builder()
            .setRp(rp!!.run { PublicKeyCredentialRpEntity(id, name, null) })
            .setUser(entity)
            .setChallenge(challenge!!.toByteArray(charset = UTF_8))
            .setParameters(parameters)
            .setTimeoutSeconds(timeout!! / 1000)
            .setExcludeList(descriptors)
            .setAuthenticatorSelection(
                AuthenticatorSelectionCriteria.Builder()
                    .setAttachment(authenticatorSelection!!.authenticatorAttachment)
                    .build(),
            ).setAttestationConveyancePreference(attestation)
            .build()
    }
}
