/*
 * Serializable heatmap with a from string and a counts list, both empty by default.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HeatmapDto(
    val from: String = "",
    val counts: List<Int> = emptyList(),
)
