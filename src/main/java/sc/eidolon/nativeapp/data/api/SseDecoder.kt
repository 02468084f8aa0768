package sc.eidolon.nativeapp.data.api

import java.io.ByteArrayOutputStream

/**
 * Decodes an SSE byte stream into event `data:` payloads.
 *
 * Frames are delimited by `\n\n` or `\r\n\r\n`. Within a frame, each line
 * is stripped of a trailing `\r`, CRLF-tolerant, and only `data:` lines are surfaced; an
 * optional single leading space after the colon is removed. Non-empty `data:` values in
 * one frame are joined with `\n`. Frames that carry no non-empty `data:` (e.g. `:keepalive`
 * comments, `event:` lines) yield nothing.
 *
 * Bytes are accumulated and split on delimiters *before* UTF-8 decode so that a multi-byte
 * character straddling two network chunks is never corrupted.
 */
internal class SseDecoder {
    private val pending = ByteArrayOutputStream()

    /** Feed one raw chunk; returns the payloads of every frame completed so far. */
    fun feed(bytes: ByteArray): List<String> {
        pending.write(bytes)
        return drain()
    }

    /**
     * End-of-stream: returns the payloads of any remaining complete frames and discards
     * whatever unterminated bytes are left in the buffer.
     */
    fun finish(): List<String> {
        val rest = drain()
        // Reset after draining, so any partial frame is lost and a later feed starts fresh.
        pending.reset()
        return rest
    }

    private fun drain(): List<String> {
        val buf = pending.toByteArray()
        val out = mutableListOf<String>()
        var start = 0
        while (true) {
            val delim = delimiterAt(buf, start) ?: break
            val frameBytes = buf.copyOfRange(start, delim.index)
            decodeFrame(frameBytes)?.let { out.add(it) }
            start = delim.index + delim.length
        }
        // Only the consumed prefix is dropped; if no frame completed, the buffer keeps every byte
        // so a delimiter split across chunks is found on a later feed.
        if (start > 0) {
            pending.reset()
            pending.write(buf, start, buf.size - start)
        }
        return out
    }

    private data class Delimiter(val index: Int, val length: Int)

    /** Find the first complete frame delimiter at or after [from]; null if none yet. */
    private fun delimiterAt(buf: ByteArray, from: Int): Delimiter? {
        var i = from
        /**
         * Stopping one byte early avoids reading past the end; a trailing "\n" waits for the next
         * chunk.
         */
        while (i < buf.size - 1) {
            if (buf[i] == '\n'.code.toByte() && buf[i + 1] == '\n'.code.toByte()) return Delimiter(i, 2)
            // CRLF is checked only after LF-LF fails at the same index, and a lone "\r\n" followed
            // by "\n" matches no delimiter until the next byte arrives.
            if (i + 3 < buf.size &&
                buf[i] == '\r'.code.toByte() && buf[i + 1] == '\n'.code.toByte() &&
                buf[i + 2] == '\r'.code.toByte() && buf[i + 3] == '\n'.code.toByte()
            ) {
                return Delimiter(i, 4)
            }
            i++
        }
        return null
    }

    private fun decodeFrame(frameBytes: ByteArray): String? {
        val text = String(frameBytes, Charsets.UTF_8)
        val datas = text.split('\n').mapNotNull { rawLine ->
            val line = rawLine.removeSuffix("\r")
            when {
                // Only one space is stripped: "data:  x" yields " x".
                line.startsWith("data:") -> line.removePrefix("data:").removePrefix(" ")
                else -> null // `event:`, comments (`:...`), etc.
            }
        }
        // Empty data values are dropped before joining, so "data:" alone adds no line; a frame of
        // "data: a" and "data: b" yields "a\nb".
        return datas.filter { it.isNotEmpty() }.ifEmpty { null }?.joinToString("\n")
    }
}
