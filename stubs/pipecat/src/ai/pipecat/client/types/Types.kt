/*
 * Stand-in for the voice-call client library (stubs/pipecat): the plain types CallController uses.
 */
package ai.pipecat.client.types

/** The signalling request: where the offer goes, with what data and headers. */
class APIRequest(
    val endpoint: String,
    val requestData: Value,
    val headers: Map<String, String> = emptyMap(),
    val timeoutMs: Long = 30_000L,
)

class BotReadyData(val version: String)

class Participant(val id: String, val local: Boolean)

class Transcript(val text: String, val final: Boolean)

enum class TransportState { Disconnected, Connecting, Connected, Ready, Disconnecting, Error }
