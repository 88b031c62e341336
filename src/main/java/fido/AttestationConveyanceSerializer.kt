/*
 * Turns the attestation string in serialized input into an AttestationConveyancePreference through
 * its fromString lookup; serialize emits nothing.
 */
package fido

import com.google.android.gms.fido.fido2.api.common.AttestationConveyancePreference
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

 object AttestationConveyanceSerializer : KSerializer<AttestationConveyancePreference> {
 /**
  * Declared as a primitive string named attestation, so the input field must be a bare string.
  */
 override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("attestation", PrimitiveKind.STRING)
 override fun serialize(encoder: Encoder, value: AttestationConveyancePreference) = Unit
 /**
  * Any string outside the known preferences is left to fromString to reject.
  */
 override fun deserialize(decoder: Decoder): AttestationConveyancePreference =
 AttestationConveyancePreference.fromString(decoder.decodeString())
 }
