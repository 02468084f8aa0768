package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** manifest.json, the first entry of a data package; format is required. */
@Serializable
data class DataPackageManifestDto(
    val format: Int,
    val categories: List<String> = emptyList(),
    val counts: Map<String, Int> = emptyMap(),
    @SerialName("exported_at") val exportedAt: String? = null,
)
