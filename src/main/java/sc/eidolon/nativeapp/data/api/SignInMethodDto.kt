/*
 * Serializable description of one sign-in method, identified by its provider string.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * display_name and email are optional and become null when absent.
 */
@Serializable
data class SignInMethodDto(
    val provider: String,
    @SerialName("display_name") val displayName: String? = null,
    val email: String? = null,
)
