/*
 * Encodes terms agreement and at-least-13 confirmation as snake_case JSON; neither flag has a
 * default.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsentRequest(
    @SerialName("agree_to_terms") val agreeToTerms: Boolean,
    @SerialName("at_least_13") val atLeast13: Boolean,
)
