/*
 * Serializable body holding one required code string.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MobileExchangeRequest(val code: String)
