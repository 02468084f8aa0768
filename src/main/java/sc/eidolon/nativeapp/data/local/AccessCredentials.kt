/*
 * Immutable client ID and secret pair, compared and copied by value.
 */
package sc.eidolon.nativeapp.data.local

data class AccessCredentials(
    val clientId: String,
    val clientSecret: String,
)
