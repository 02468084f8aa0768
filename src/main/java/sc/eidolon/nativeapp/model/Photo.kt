/*
 * Pairs a photo id with its status and an optional reason string.
 */
package sc.eidolon.nativeapp.model

data class Photo(
    val id: String,
    val status: PhotoStatus,
    val reason: String? = null,
)
