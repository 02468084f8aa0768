/*
 * Decoded daily task; only id is required, missing keys become false or zero.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DailyTaskDto(
    val id: String,
    val done: Boolean = false,
    val progress: Int = 0,
    val goal: Int = 0,
    val draws: Int = 0,
)
