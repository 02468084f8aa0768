/*
 * Defines a kotlinx-serializable value whose only field is a single name string.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DevLoginRequest(val name: String)
