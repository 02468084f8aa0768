/*
 * Describes one sign-in option by provider; display name and email default to null.
 */
package sc.eidolon.nativeapp.model

data class SignInMethod(
    val provider: String,
    val displayName: String? = null,
    val email: String? = null,
)
