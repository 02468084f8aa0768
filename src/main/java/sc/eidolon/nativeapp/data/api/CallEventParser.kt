/*
 * Turns a JSON text payload into one CallEvent variant picked by its "type" field. It returns null
 * for unparseable text, a non-object root, an unknown type, or a delta without a segment. The
 * private helpers read fields leniently: string takes any primitive's content, and int also
 * accepts numeric strings.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import sc.eidolon.nativeapp.core.Time
import sc.eidolon.nativeapp.core.eidolonJson

object CallEventParser {
  fun parse(payload: String): CallEvent? {
    // runCatching swallows malformed JSON or a non-object root, so null is returned instead of an
    // exception.
    val value = runCatching { eidolonJson.parseToJsonElement(payload).jsonObject }.getOrNull() ?: return null
    // A blank emotion falls back to "calm", and a blank error message falls back to fixed default
    // text.
    return when (value.string("type")) {
      "user" -> CallEvent.User(text = value.string("text").orEmpty(), reply = value.int("reply"))
      "delta" -> CallEvent.Delta(
        segment = value.int("segment") ?: return null,
        lang = value.string("lang").orEmpty(),
        text = value.string("text").orEmpty(),
      )
      "emotion" -> CallEvent.Emotion(
        emotion = value.string("emotion").orEmpty().ifBlank { "calm" },
        nod = value.string("nod"),
      )
      "ended" -> CallEvent.Ended(
        reason = value.string("reason").orEmpty(),
        message = value.string("message").orEmpty(),
        cooldownUntil = value.string("cooldown_until")?.let(Time::parseInstant),
      )
      "error" -> CallEvent.Error(value.string("message").orEmpty().ifBlank { "\u89d2\u8272\u6682\u65f6\u65e0\u6cd5\u56de\u590d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002" })
      else -> null
    }
  }

  /**
   * Objects, arrays and JSON null all yield null.
   */
  private fun JsonObject.string(name: String): String? =
    (this[name] as? JsonPrimitive)?.contentOrNull

  // Numbers may arrive in decimal form; they are truncated to Int.
  private fun JsonObject.int(name: String): Int? {
    // For example, 2.9 or "2.9" gives 2, -2.9 gives -2, and "abc" gives null.
    return (this[name] ?: return null)
      .jsonPrimitive
      .contentOrNull
      ?.toDoubleOrNull()
      ?.toInt()
  }
}
