/*
 * Serializable draw request body; a missing all field decodes as false.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DrawRequest(val all: Boolean = false)
