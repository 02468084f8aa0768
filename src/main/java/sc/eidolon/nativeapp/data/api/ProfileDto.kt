/*
 * Holds four optional profile fields for kotlinx.serialization. Each defaults to null, so JSON
 * missing a key still decodes, and the key form_of_address maps to formOfAddress.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileDto(
    @SerialName("form_of_address") val formOfAddress: String? = null,
    val gender: String? = null,
    val timezone: String? = null,
    val birthday: BirthdayDto? = null,
)
