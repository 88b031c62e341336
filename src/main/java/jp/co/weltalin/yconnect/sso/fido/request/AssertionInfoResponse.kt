/*
 * Serializable holder for the three string parts of a FIDO assertion response: the client data
 * JSON, the authenticator data and the signature. Equality compares all three fields. hashCode
 * folds them in declaration order with the multiplier 31, so equal objects hash alike.
 */
package jp.co.weltalin.yconnect.sso.fido.request

import kotlinx.serialization.Serializable

@Serializable
class AssertionInfoResponse(
    private val clientDataJSON: String,
    private val authenticatorData : String,
    private val signature: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssertionInfoResponse) return false

        if (clientDataJSON != other.clientDataJSON) return false
        if (authenticatorData != other.authenticatorData) return false
        if (signature != other.signature) return false

        return true
    }

    override fun hashCode(): Int {
        var result = clientDataJSON.hashCode()
        result = 31 * result + authenticatorData.hashCode()
        result = 31 * result + signature.hashCode()
        return result
    }

    /**
     * Prints all three values in full, so logging an instance writes out the signature and the
     * client data.
     */
    override fun toString(): String {
        return "AssertionInfoResponse(clientDataJSON=$clientDataJSON, authenticatorData=$authenticatorData, signature=$signature)"
    }
}
