/*
 * Serializable payload holding a required message, with affinity, ended event and reward each
 * decoding to null when absent.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DoneDto(
    val message: MessageDto,
    val affinity: AffinityStatusDto? = null,
    val ended: EventDto? = null,
    val rewarded: RewardedDto? = null,
)
