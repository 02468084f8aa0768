/*
 * Stand-in for the app's server (stubs/): the HTTP plumbing of StubServer. It is no part of the
 * app; tests and the start command run it on 127.0.0.1.
 */
package sc.eidolon.stub

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** A refusal: the status and the `{"detail": ...}` body the app reads, plus extra fields. */
class Refusal(val status: Int, val detail: String, val extra: Map<String, Any?> = emptyMap()) : Exception(detail)

fun refuse(status: Int, detail: String, vararg extra: Pair<String, Any?>): Nothing = throw Refusal(status, detail, extra.toMap())

/** Kotlin values (maps, lists, strings, numbers, booleans, null) as JSON. */
fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.filter { it.value != null }.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(value.map { toJson(it) })
    else -> JsonPrimitive(value.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*pairs)

/** One request as a handler sees it. */
class Call(val exchange: HttpExchange, val match: MatchResult) {
    val method: String = exchange.requestMethod
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { part ->
            val (k, v) = (part.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }
    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(bytes.toString(Charsets.UTF_8)) as JsonObject }.getOrNull()
            ?: refuse(422, "请求体不是 JSON 对象")
    }

    fun path(i: Int): String = match.groupValues[i]
    fun string(name: String): String? = (body[name] as? JsonPrimitive)?.contentOrNull
    fun bool(name: String): Boolean? = (body[name] as? JsonPrimitive)?.booleanOrNull
    fun int(name: String): Int? = (body[name] as? JsonPrimitive)?.intOrNull
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun cookie(name: String): String? = exchange.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }.map { it.trim() }
        .firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    /** This server's own base, as the app reached it. */
    val base: String get() = "http://" + (header("Host") ?: "127.0.0.1")

    fun send(status: Int, bytes: ByteArray, type: String, headers: Map<String, String> = emptyMap()) {
        exchange.responseHeaders.set("Content-Type", type)
        headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        exchange.close()
    }

    fun json(value: Any?, status: Int = 200, headers: Map<String, String> = emptyMap()) =
        send(status, toJson(value).toString().toByteArray(), "application/json", headers)

    /** Opens a server-sent-event stream; [frame] writes one `data:` frame, [comment] a keep-alive. */
    fun sse(): Sse {
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.responseHeaders.set("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        return Sse(this)
    }
}

class Sse(private val call: Call) {
    private val out = call.exchange.responseBody
    fun frame(value: Any?) = write("data: ${toJson(value)}\n\n")
    fun comment(text: String) = write(": $text\n\n")
    fun close() = runCatching { call.exchange.close() }
    @Synchronized private fun write(text: String) {
        out.write(text.toByteArray())
        out.flush()
    }
}

fun zipBytes(entries: List<Pair<String, ByteArray>>): ByteArray {
    val buffer = ByteArrayOutputStream()
    java.util.zip.ZipOutputStream(buffer).use { zip ->
        for ((name, data) in entries) {
            zip.putNextEntry(java.util.zip.ZipEntry(name))
            zip.write(data)
            zip.closeEntry()
        }
    }
    return buffer.toByteArray()
}
