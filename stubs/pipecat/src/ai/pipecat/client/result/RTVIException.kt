/*
 * Stand-in for the voice-call client library (stubs/pipecat): a failed call step.
 */
package ai.pipecat.client.result

class RTVIError(val description: String, val exception: Exception? = null)

class RTVIException(val error: RTVIError) : Exception(error.description, error.exception)

/** A step that completes later; [await] suspends until it does, throwing its failure. */
class Future<V>(private val deferred: kotlinx.coroutines.Deferred<V>) {
    suspend fun await(): V = deferred.await()
}
