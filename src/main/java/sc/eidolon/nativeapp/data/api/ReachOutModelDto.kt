/*
 * Decodes reach-out model settings with kotlinx.serialization, reading the JSON key base_url into
 * baseUrl.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as unconfigured with null values.
 */
@Serializable
data class ReachOutModelDto(
    val configured: Boolean = false,
    @SerialName("base_url") val baseUrl: String? = null,
    val model: String? = null,
    val protocol: String? = null,
    val last4: String? = null,
)
