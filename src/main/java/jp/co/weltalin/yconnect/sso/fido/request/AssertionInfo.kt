/*
 * Serializable FIDO assertion payload that pairs an id string with an AssertionInfoResponse.
 * Equality and hashCode use both fields, so two instances with the same id and an equal response
 * compare equal and hash alike.
 */
package jp.co.weltalin.yconnect.sso.fido.request

import kotlinx.serialization.Serializable

@Serializable
class AssertionInfo(
    private val id: String,
    private val response: AssertionInfoResponse
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssertionInfo) return false

        return if (id != other.id) {
            false
        } else {
            response == other.response
        }
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + response.hashCode()
        return result
    }

    override fun toString(): String {
        return "AssertionInfo(id=$id, response=$response)"
    }
}
