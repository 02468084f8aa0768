/*
 * Holds the same settings without serialization, and configured has no default, so callers must
 * always pass it.
 */
package sc.eidolon.nativeapp.model

data class ReachOutModel(
    val configured: Boolean,
    val baseUrl: String? = null,
    val model: String? = null,
    val protocol: String? = null,
    val last4: String? = null,
)
