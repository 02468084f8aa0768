/*
 * Stand-in for the voice-call client library (stubs/pipecat), which no registry here serves:
 * only the members the app's CallController calls. Value is a JSON value.
 */
package ai.pipecat.client.types

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** A JSON value, carried as the element it was read from. */
@Serializable(with = Value.Serializer::class)
open class Value(val element: JsonElement) {
    object Null : Value(JsonNull)

    override fun toString() = element.toString()

    internal object Serializer : KSerializer<Value> {
        override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor
        override fun serialize(encoder: Encoder, value: Value) = JsonElement.serializer().serialize(encoder, value.element)
        override fun deserialize(decoder: Decoder): Value =
            JsonElement.serializer().deserialize(decoder).let { if (it is JsonNull) Null else Value(it) }
    }
}
