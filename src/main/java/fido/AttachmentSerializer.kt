/*
 * Reads the authenticator attachment from a bare string through Attachment.fromString; serialize
 * writes nothing.
 */
package fido

import com.google.android.gms.fido.fido2.api.common.Attachment
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

 object AttachmentSerializer : KSerializer<Attachment> {
 /**
  * The descriptor is a primitive string named authenticatorAttachment, so formats expect a plain
  * string field.
  */
 override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("authenticatorAttachment", PrimitiveKind.STRING)
 override fun serialize(encoder: Encoder, value: Attachment) = Unit
 /**
  * Attachment.fromString is left to handle or reject strings it does not recognize.
  */
 override fun deserialize(decoder: Decoder): Attachment = Attachment.fromString(decoder.decodeString())
 }
