/*
 * Serializable payload made of one required text field.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UserEventDto(
    val text: String
)
