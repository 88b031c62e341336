/*
 * Decodes a list of transport names by reading a list of strings and then mapping each entry
 * through Transport.fromString. Order and duplicates are kept.
 */
package fido

import com.google.android.gms.fido.common.Transport
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

 object TransportListSerializer : KSerializer<List<Transport>> {
 private val elementSerializer = ListSerializer(String.serializer())
 /**
  * Reuses the string-list descriptor, so formats see an ordinary array of strings.
  */
 override val descriptor: SerialDescriptor = elementSerializer.descriptor

 override fun serialize(encoder: Encoder, value: List<Transport>) = Unit

 override fun deserialize(decoder: Decoder): List<Transport> {
 return decoder.decodeSerializableValue(elementSerializer).map { transport -> Transport.fromString(transport) }
 }
 }
