/*
 * Pairs a gift id with how many of it are held.
 */
package sc.eidolon.nativeapp.model

data class BackpackItem(
    val giftId: String,
    val count: Int,
)
