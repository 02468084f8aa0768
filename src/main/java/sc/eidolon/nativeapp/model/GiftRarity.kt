/*
 * Gift rarity levels, with Unknown as the catch-all value.
 */
package sc.eidolon.nativeapp.model

enum class GiftRarity {
    Common, Uncommon, Rare, Unknown
}
