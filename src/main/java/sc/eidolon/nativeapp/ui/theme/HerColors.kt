package sc.eidolon.nativeapp.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Resolved hues for one her avatar colour. The contrast maths lives in
 * `:core` (`ColorMath`); the theme adaptation happens only here.
 *
 * @property mark The hue as a mark, kept at 3:1 against its reference grey.
 * @property accent The hue as a surface, kept at 4.5:1 against its reference.
 * @property wall Background: a light tint of her hue over the base surface.
 * @property onAccent Readable (white/black) over `accent`.
 */
data class HerColors(
    val mark: Color,
    val accent: Color,
    val wall: Color,
    val onAccent: Color
)
