package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A character whose conversations an import skipped. */
@Serializable
data class DataPackageSkippedDto(
    @SerialName("character_name") val characterName: String? = null,
    val conversations: Int = 0,
)
