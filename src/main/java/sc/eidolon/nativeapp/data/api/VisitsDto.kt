/*
 * Serializable current and longest counts, each decoding as zero when absent.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class VisitsDto(
    val current: Int = 0,
    val longest: Int = 0
)
