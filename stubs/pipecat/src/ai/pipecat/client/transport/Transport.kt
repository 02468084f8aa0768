/*
 * Stand-in for the voice-call client library (stubs/pipecat): a transport and the parameters it
 * connects with.
 */
package ai.pipecat.client.transport

abstract class Transport<ConnectParams> {
    abstract fun release()
}
