/*
 * Defines a kotlinx-serializable value whose only field is the Boolean confirm flag.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountRequest(val confirm: Boolean)
