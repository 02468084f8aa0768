/*
 * Holds an account as decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * properties.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so input missing either fails to decode.
 */
@Serializable
data class AccountDto(
    val id: String,
    val name: String,
    @SerialName("sign_in_methods")
    val signInMethods: List<SignInMethodDto> = emptyList(),
    @SerialName("is_admin")
    val isAdmin: Boolean = false,
    @SerialName("exempting_keys")
    val exemptingKeys: List<String> = emptyList(),
    @SerialName("reach_outs")
    val reachOuts: Boolean? = null,
    @SerialName("sponsor_version")
    val sponsorVersion: String? = null,
)
