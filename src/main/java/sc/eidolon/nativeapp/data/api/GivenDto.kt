/*
 * Serializable response in which every field has a default, so missing JSON keys decode as null,
 * or zero for left; conversationId maps to conversation_id.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GivenDto(
    @SerialName("conversation_id") val conversationId: String? = null,
    val change: AffinityDto? = null,
    val affinity: AffinityStatusDto? = null,
    val left: Int = 0,
    val rewarded: RewardedDto? = null,
)
