/*
 * Turns the FIDO2 result intent into app types. A serialized credential in the credential extra is
 * tried first, and the parse methods read the response or error extra only when that one is
 * absent. responseType sorts an intent the same way without throwing, so a caller can choose which
 * parse method to run.
 */
package authenticator

import android.content.Intent
import android.util.Base64
import app.auth.AuthenticatorAssertion
import app.auth.AuthenticatorAttestation
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorResponse
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import jp.co.weltalin.yconnect.sso.fido.AuthenticatorResponseType

/**
 * Reads the result intent of the FIDO2 API: a PublicKeyCredential (FIDO2_KEY_CREDENTIAL_EXTRA), or
 * the response or error bytes (FIDO2_KEY_RESPONSE_EXTRA, FIDO2_KEY_ERROR_EXTRA).
 */
object AuthenticatorResponseParser {

    /**
     * URL_SAFE with NO_PADDING gives the Base64url form, and NO_WRAP keeps each field on one line;
     * for example, 32 bytes encode to 43 characters instead of 44.
     */
    private const val BASE64_FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

    @JvmStatic
    fun responseType(data: Intent): AuthenticatorResponseType {
        // A corrupt credential extra is swallowed here, so the plain extras below still decide the
        // type instead of the call throwing.
        val response = runCatching { readResponse(data) }.getOrNull()
        return when {
            // The credential wins: one holding an error response counts as ERROR even when a
            // response extra is also present.
            response is AuthenticatorErrorResponse -> AuthenticatorResponseType.ERROR
            response != null -> AuthenticatorResponseType.RESPONSE
            data.hasExtra(Fido.FIDO2_KEY_ERROR_EXTRA) -> AuthenticatorResponseType.ERROR
            data.hasExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA) -> AuthenticatorResponseType.RESPONSE
            else -> AuthenticatorResponseType.UNDEFINED
        }
    }

    /** Throws when the intent carries no error response. */
    @JvmStatic
    fun parseErrorResponse(data: Intent): AuthenticatorErrorResponse {
        // Deserializing corrupt credential bytes throws here.
        val response = readResponse(data)
        if (response is AuthenticatorErrorResponse) {
            return response
        }
        // This line is also reached when the credential holds a non-error response; then, without
        // an error extra, the !! throws NullPointerException.
        return AuthenticatorErrorResponse.deserializeFromBytes(data.getByteArrayExtra(Fido.FIDO2_KEY_ERROR_EXTRA)!!)
    }

    /**
     * The assertion with every byte field Base64url-encoded (no padding). Throws when the intent
     * carries no assertion.
     */
    @JvmStatic
    fun parseAssertion(data: Intent): AuthenticatorAssertion {
        val response = readResponse(data)
            ?: AuthenticatorAssertionResponse.deserializeFromBytes(data.getByteArrayExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA)!!)
        // The cast throws ClassCastException when the bytes hold an attestation or an error
        // response instead of an assertion.
        val assertion = response as AuthenticatorAssertionResponse
        return AuthenticatorAssertion(
            keyId = encode(assertion.keyHandle),
            signature = encode(assertion.signature),
            authenticatorData = encode(assertion.authenticatorData),
            clientDataJSON = encode(assertion.clientDataJSON)
        )
    }

    /**
     * The new credential with every byte field Base64url-encoded (no padding). Throws when the
     * intent carries no attestation.
     */
    @JvmStatic
    fun parseAttestation(data: Intent): AuthenticatorAttestation {
        val response = readResponse(data)
            ?: AuthenticatorAttestationResponse.deserializeFromBytes(data.getByteArrayExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA)!!)
        // Likewise this throws ClassCastException for an assertion or an error response.
        val attestation = response as AuthenticatorAttestationResponse
        return AuthenticatorAttestation(
            id = encode(attestation.keyHandle),
            clientDataJSON = encode(attestation.clientDataJSON),
            attestationObject = encode(attestation.attestationObject)
        )
    }

    private fun readResponse(data: Intent): AuthenticatorResponse? {
        // Null here, for a missing credential extra, is what lets each parse method fall back to
        // its own extra.
        val bytes = data.getByteArrayExtra(Fido.FIDO2_KEY_CREDENTIAL_EXTRA) ?: return null
        return PublicKeyCredential.deserializeFromBytes(bytes).response
    }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, BASE64_FLAGS)
}
