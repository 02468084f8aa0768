/*
 * Turns a failed HTTP response into an exception that carries the status, a readable message, and
 * optional fields taken from the JSON error body and the Retry-After header. The companion's from
 * parses leniently, so a bad body leaves those fields null or false and uses a fallback message.
 * The boolean properties classify the error by status and, for 403, by substrings of the message.
 */
package sc.eidolon.nativeapp.data.api

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import sc.eidolon.nativeapp.core.Time
import sc.eidolon.nativeapp.core.eidolonJson

/**
 * 后端错误的归一表示。
 *
 * 后端错误体形如：`{"detail":"..."}` 或 `{"detail":[{"msg":...}]}`。
 * 另携带结构化字段：[retryAt]、[cooldownUntil]、[retryAfterSeconds]、[giftsClosed] 以及 [code]。
 */
class ApiError(
    val status: Int,
    override val message: String,
    val retryAt: Instant? = null,
    /** 错误体中的 `cooldown_until`。 */
    val cooldownUntil: Instant? = null,
    /** `Retry-After` 的等待秒数。 */
    val retryAfterSeconds: Long? = null,
    /** 错误体中的 `gifts_closed`。 */
    val giftsClosed: Boolean = false,
    /** 错误体中的 `code`。 */
    val code: String? = null,
) : Exception(message) {

    // 403 的含义细分靠 message 子串。
    val isUnauthorized: Boolean get() = status == 401
    val isConsentRequired: Boolean get() = status == 428
    /**
     * For 403, the server's message text decides the flag, so a message containing both substrings
     * sets both isBanned and isOriginRejected.
     */
    val isBanned: Boolean get() = status == 403 && message.contains("封禁")

    /** 403 且消息含“其他网站”。 */
    val isOriginRejected: Boolean get() = status == 403 && message.contains("其他网站")

    companion object {
        /** 从 HTTP 状态码、响应体，及可选的 `Retry-After` 响应头构造。 */
        fun from(status: Int, body: String?, retryAfter: String? = null): ApiError {
            // A null, malformed or non-object body gives a null root instead of throwing, so every
            // field below falls back to its default.
            val root = runCatching { eidolonJson.parseToJsonElement(body ?: "").jsonObject }.getOrNull()
            val detail = root?.get("detail")
            // For an array, only the first element's msg is used; for example, [{"msg":"Value
            // error, bad name"}] yields "bad name", and a missing or blank detail with status 500
            // yields "请求失败（500）".
            val msg = when (detail) {
                is JsonPrimitive -> detail.contentOrNull
                is JsonArray -> detail.firstOrNull()
                    ?.let { (it as? JsonObject)?.get("msg")?.jsonPrimitive?.contentOrNull }
                else -> null
            }?.removePrefix("Value error, ")?.takeIf { it.isNotBlank() }
                ?: "请求失败（$status）"
            // A value that is not a JSON primitive fails the safe cast and leaves the field null.
            val retryAt = (root?.get("retry_at") as? JsonPrimitive)?.contentOrNull?.let(Time::parseInstant)
            val cooldownUntil = (root?.get("cooldown_until") as? JsonPrimitive)?.contentOrNull?.let(Time::parseInstant)
            // A non-numeric or negative header gives null; "30" gives 30.
            val retryAfterSeconds = retryAfter?.toLongOrNull()?.takeIf { it >= 0 }
            // A missing or non-boolean value leaves giftsClosed false.
            val giftsClosed = (root?.get("gifts_closed") as? JsonPrimitive)?.booleanOrNull == true
            val code = (root?.get("code") as? JsonPrimitive)?.contentOrNull
            return ApiError(status, msg, retryAt, cooldownUntil, retryAfterSeconds, giftsClosed, code)
        }
    }
}
