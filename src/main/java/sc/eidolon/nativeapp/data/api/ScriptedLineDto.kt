/*
 * Serializable record for one scripted line exchanged as JSON.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent subtitle or audio_url keys decode to null, while a missing ja fails decoding.
 */
@Serializable
data class ScriptedLineDto(
    val ja: String,
    val subtitle: String? = null,
    @SerialName("audio_url") val audioUrl: String? = null,
)
