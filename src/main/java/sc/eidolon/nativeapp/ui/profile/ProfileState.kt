/*
 * Immutable profile-screen snapshot that starts loading with no profile; ProfileViewModel uses
 * busy, error and notice to track saves.
 */
package sc.eidolon.nativeapp.ui.profile

import sc.eidolon.nativeapp.model.ProducerProfile

data class ProfileState(
    val loading: Boolean = true,
    val profile: ProducerProfile? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
)
