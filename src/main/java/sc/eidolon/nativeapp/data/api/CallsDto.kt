package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

/** Call counters: number of calls and their total length in seconds. */
@Serializable
data class CallsDto(
    val count: Int = 0,
    val seconds: Double = 0.0,
)
