package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

/** A resettable entry: its id, an optional tier and whether it is cooling down. */
@Serializable
data class ResettableDto(
    val id: String,
    val tier: String? = null,
    val cooling: Boolean = false,
)
