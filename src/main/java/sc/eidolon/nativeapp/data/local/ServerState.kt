package sc.eidolon.nativeapp.data.local

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The server in use right now, shared in memory by the session and the network layer.
 */
class ServerState {
    @Volatile var url: String? = null
    @Volatile var deploymentId: String? = null

    /** The server's host and port: the part that scopes locally stored keys and outfits. */
    val keyNamespace: String?
        get() = url?.toHttpUrlOrNull()?.let { "${it.host}:${it.port}" }
}
