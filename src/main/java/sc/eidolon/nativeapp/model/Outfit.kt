package sc.eidolon.nativeapp.model

/** One rendered outfit image and its URLs. */
data class Outfit(val id: String, val url: String, val thumbnail: String? = null)
