/*
 * Immutable account record; reachOuts and sponsorVersion are nullable, so callers must handle
 * their absence.
 */
package sc.eidolon.nativeapp.model

data class Account(
    val id: String,
    val name: String,
    val signInMethods: List<SignInMethod>,
    val isAdmin: Boolean,
    val exemptingKeys: List<String>,
    val reachOuts: Boolean?,
    val sponsorVersion: String?,
)
