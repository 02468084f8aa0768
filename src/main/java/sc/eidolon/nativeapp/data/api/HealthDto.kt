/*
 * Serializable health response; if fields are missing, decoding gives ok false and a null
 * deployment_id.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HealthDto(
    val ok: Boolean = false,
    @SerialName("deployment_id") val deploymentId: String? = null,
)
