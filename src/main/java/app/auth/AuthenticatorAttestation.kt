package app.auth

/**
 * A new credential made by the authenticator, each field Base64url-encoded (no padding): its id,
 * the client data and the attestation object.
 */
data class AuthenticatorAttestation(
    val id: String,
    val clientDataJSON: String,
    val attestationObject: String
)
