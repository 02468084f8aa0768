package sc.eidolon.nativeapp.session

import sc.eidolon.nativeapp.model.Account

/**
 * Every state the session can be in; being sealed, a when over it can be exhaustive without an
 * else branch.
 */
sealed interface SessionState {
    data object Loading : SessionState

    /** No server configured. */
    data object NoServer : SessionState

    /** Has a server but no live session. */
    data object SignedOut : SessionState

    /** Signed in but still has to give consent. */
    data object NeedsConsent : SessionState

    /** Signed in and consented. */
    data class SignedIn(val account: Account) : SessionState

    /** The account is banned; an optional contact may be shown. */
    data class Banned(val message: String, val contact: String? = null) : SessionState

    /** The session could not be loaded right now. */
    data class Unavailable(val message: String) : SessionState
}
