package sc.eidolon.nativeapp.core

import kotlin.math.pow
import kotlin.math.roundToInt

/** Platform-free ARGB colour maths (WCAG relative luminance and contrast). */
object ColorMath {
    /** "#RRGGBB" or "#AARRGGBB" (the # optional) to ARGB; null when unreadable. */
    fun parseHex(raw: String): Int? {
        val hex = raw.trim().removePrefix("#")
        val value = hex.toLongOrNull(16) ?: return null
        return when (hex.length) {
            6 -> (0xFF000000 or value).toInt()
            8 -> value.toInt()
            else -> null
        }
    }

    private fun channel(c: Int): Double {
        val s = c / 255.0
        return if (s <= 0.03928) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4)
    }

    private fun luminance(argb: Int): Double =
        0.2126 * channel(argb shr 16 and 0xFF) + 0.7152 * channel(argb shr 8 and 0xFF) +
            0.0722 * channel(argb and 0xFF)

    fun contrastRatio(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

    /** [t] of the way from [from] to [to], each channel; the result is opaque. */
    fun blend(from: Int, to: Int, t: Float): Int {
        fun mix(shift: Int): Int {
            val a = from shr shift and 0xFF
            val b = to shr shift and 0xFF
            return (a + (b - a) * t).roundToInt().coerceIn(0, 255)
        }
        return (0xFF shl 24) or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    }

    /** The candidate with the highest contrast on [bg]. */
    fun readableOn(bg: Int, candidates: List<Int>): Int = candidates.maxBy { contrastRatio(it, bg) }
}
