/*
 * Serializable reply holding an optional region, which decodes to null when the field is absent.
 */
package sc.eidolon.nativeapp.model

import kotlinx.serialization.Serializable

@Serializable
data class SttCheckResponse(val region: String? = null)
