/*
 * Five fixed gift categories, one of them named Unknown.
 */
package sc.eidolon.nativeapp.model

enum class GiftCategory { Food, Drink, Flower, Trinket, Unknown }
