package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import sc.eidolon.nativeapp.core.Time
import sc.eidolon.nativeapp.core.eidolonJson
import sc.eidolon.nativeapp.model.Lang
import sc.eidolon.nativeapp.model.Recorded
import sc.eidolon.nativeapp.model.TurnEvent

object TurnEventParser {
    fun parse(payload: String, json: Json = eidolonJson): TurnEvent? {
        // A payload that fails to parse, or whose root is not an object (for example "[1]"),
        // returns null.
        val obj = runCatching { json.parseToJsonElement(payload).jsonObject }.getOrElse { return null }
        val type = obj.string("type") ?: return null
        return when (type) {
            "user" -> TurnEvent.User(text = obj.string("text").orEmpty())
            "delta" -> {
                // A segment of 3 or "3" both become 3, while "3.5" or a missing segment discards
                // the event.
                val segment = obj["segment"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: return null
                // Any lang other than "ja" or "zh", including an absent one, discards the delta.
                val lang = when (obj.string("lang")) {
                    "ja" -> Lang.Ja
                    "zh" -> Lang.Zh
                    else -> return null
                }
                TurnEvent.Delta(segment = segment, lang = lang, text = obj.string("text").orEmpty())
            }

            "done" -> {
                // If the message fails to decode or is not a CharacterMessage, the whole event is
                // null. A failed ended, affinity or rewarded only becomes a null field.
                val message = obj["message"]?.let { runCatching { json.decodeFromJsonElement(MessageDto.serializer(), it) }.getOrNull()?.toRecorded() }
                if (message !is Recorded.CharacterMessage) return null
                TurnEvent.Done(
                    message = message,
                    ended = obj["ended"]?.let { runCatching { json.decodeFromJsonElement(EventDto.serializer(), it) }.getOrNull()?.toRecorded() },
                    affinity = obj["affinity"]?.let { runCatching { json.decodeFromJsonElement(AffinityStatusDto.serializer(), it) }.getOrNull()?.toDomain() },
                    rewarded = obj["rewarded"]?.let { runCatching { json.decodeFromJsonElement(RewardedDto.serializer(), it) }.getOrNull()?.toDomain() },
                )
            }

            "error" -> TurnEvent.Error(obj.string("message").orEmpty().let {
                // A missing or blank message is replaced by this fixed text.
                if (it.isBlank()) "角色暂时无法回复，请稍后再试。" else it
            })
            "photo" -> obj.string("id")?.let { TurnEvent.PhotoStart(it) }
            "photos-used-up" -> obj.string("retry_at")
                ?.let { Time.parseInstant(it) }
                ?.let(TurnEvent::PhotosUsedUp)
            else -> null
        }
    }

    /**
     * An object, an array or JSON null under the name gives null, while numbers and booleans come
     * back as their text.
     */
    private fun JsonObject.string(name: String): String? =
        (this[name] as? JsonPrimitive)?.contentOrNull
}
