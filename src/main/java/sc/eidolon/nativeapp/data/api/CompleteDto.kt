/*
 * Completion result from JSON: an absent completed_at stays null, and an absent reset_cards
 * becomes zero.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompleteDto(
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("reset_cards") val resetCards: Int = 0,
)
