/*
 * Holds the fixed descriptive data for one gift kind.
 */
package sc.eidolon.nativeapp.model

data class GiftInfo(
    val id: String,
    val name: String,
    val category: GiftCategory,
    val rarity: GiftRarity,
    val retired: Boolean,
)
