/*
 * Three event kinds, with a mapper from wire strings.
 */
package sc.eidolon.nativeapp.model

enum class EventKind { HungUp, Gift, Ended;

    companion object {
        /**
         * Null or any unlisted string yields null instead of throwing.
         */
        fun fromWire(value: String?): EventKind? = when (value) {
            "hung_up" -> HungUp
            "gift" -> Gift
            "ended" -> Ended
            else -> null
        }
    }
}
