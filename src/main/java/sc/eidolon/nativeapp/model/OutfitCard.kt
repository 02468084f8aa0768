package sc.eidolon.nativeapp.model

/** A named card holding up to two outfits: an everyday one and a stage one. */
data class OutfitCard(
    val id: String,
    val name: String,
    val type: String,
    val everyday: Outfit? = null,
    val stage: Outfit? = null,
) {
    /**
     * Everyday comes before stage, and absent outfits are dropped, so the list holds zero, one or
     * two items.
     */
    val outfits: List<Outfit>
        get() = listOfNotNull(everyday, stage)
}
