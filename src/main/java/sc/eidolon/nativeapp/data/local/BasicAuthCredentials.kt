package sc.eidolon.nativeapp.data.local

/**
 * HTTP basic-auth user name and password, stored trimmed by AccessStore.saveBasic.
 */
data class BasicAuthCredentials(
    val username: String,
    val password: String,
)
