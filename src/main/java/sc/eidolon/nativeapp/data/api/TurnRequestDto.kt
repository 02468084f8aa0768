/*
 * Serializable request body pairing a required text with optional own keys, which the JSON names
 * own_keys.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import sc.eidolon.nativeapp.model.OwnKeysRequest

/**
 * The null default lets decoding accept input without own_keys.
 */
@Serializable
data class TurnRequestDto(
    val text: String,
    @SerialName("own_keys") val ownKeys: OwnKeysRequest? = null
)
