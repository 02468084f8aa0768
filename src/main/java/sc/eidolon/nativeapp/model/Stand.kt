/*
 * Wraps a required default outfit with an optional outfits URL that defaults to null.
 */
package sc.eidolon.nativeapp.model

data class Stand(
    val defaultOutfit: Outfit,
    val outfitsUrl: String? = null,
)
