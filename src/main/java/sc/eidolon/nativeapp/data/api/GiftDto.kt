package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

/** A gift from the catalogue. */
@Serializable
data class GiftDto(
    val id: String,
    val name: String,
    val category: String = "unknown",
    val rarity: String = "unknown",
    val retired: Boolean = false,
)
