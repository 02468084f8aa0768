package sc.eidolon.nativeapp.data.local

import kotlinx.serialization.Serializable

/** One persisted cookie. */
@Serializable
data class StoredCookie(
    val name: String,
    val value: String,
    val host: String,
    val path: String,
    val expiresAt: Long,
    val secure: Boolean,
    val httpOnly: Boolean,
)
