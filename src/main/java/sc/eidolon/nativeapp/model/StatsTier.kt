/*
 * Pairs a tier label with the character strings listed under it.
 */
package sc.eidolon.nativeapp.model

data class StatsTier(val tier: String, val characters: List<String>)
