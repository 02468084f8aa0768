/*
 * Serialized request body carrying the single on/off flag for reach-out.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReachOutSwitchRequest(
    val on: Boolean,
)
