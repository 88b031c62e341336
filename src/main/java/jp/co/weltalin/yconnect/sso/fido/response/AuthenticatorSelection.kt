/*
 * Models the authenticator selection section of a FIDO response that kotlinx serialization reads.
 */
package jp.co.weltalin.yconnect.sso.fido.response

import com.google.android.gms.fido.fido2.api.common.Attachment
import fido.AttachmentSerializer
import kotlinx.serialization.Serializable

/**
 * The attachment field goes through AttachmentSerializer to become a Play Services Attachment
 * value.
 */
@Serializable
internal data class AuthenticatorSelection(
    @Serializable(with = AttachmentSerializer::class)
    val authenticatorAttachment: Attachment
)
