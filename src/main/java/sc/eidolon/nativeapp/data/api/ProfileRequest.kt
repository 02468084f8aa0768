/*
 * Mirrors ProfileDto field for field, with the same null defaults and the same form_of_address key
 * mapping, but as a separate serializable type.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileRequest(
    @SerialName("form_of_address") val formOfAddress: String? = null,
    val gender: String? = null,
    val timezone: String? = null,
    val birthday: BirthdayDto? = null,
)
