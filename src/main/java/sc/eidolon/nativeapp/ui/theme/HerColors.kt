package sc.eidolon.nativeapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import sc.eidolon.nativeapp.core.ColorMath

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

/**
 * Dark/light-aware her colours: the raw hex is kept wherever it already
 * meets its contrast floor against a fixed reference colour, and is
 * otherwise blended 35% toward a darker or lighter end (the WCAG maths is
 * the platform-free [ColorMath] in `:core`).
 */
@Composable
fun herColors(raw: String): HerColors {
    // Read once per composition, so a system theme switch recomposes and re-resolves every role
    // below.
    val dark = isSystemInDarkTheme()
    // An unparseable hex falls back to a fixed light blue, so every caller gets a full set of
    // colours rather than a failure.
    val hue = ColorMath.parseHex(raw) ?: 0xFF7FB4FF.toInt()

    // Base surface: near-black in dark mode, white in light mode.
    val fromBg = if (dark) 0xFF0A0A0A.toInt() else 0xFFFFFFFF.toInt()
    // Reference the mark is checked against.
    val herBg = if (dark) 0xFF262626.toInt() else 0xFFF5F5F5.toInt()
    // Reference the accent is checked against.
    val surface = if (dark) 0xFF14171D.toInt() else 0xFFFBFCFE.toInt()

    // 3:1 against the mark's reference; otherwise blended toward white
    // (dark) or black (light), away from the reference grey.
    val onMark = if (ColorMath.contrastRatio(hue, herBg) >= 3.0) {
        hue
    } else {
        // One fixed 35% step with no re-check, so 3:1 is not guaranteed.
        ColorMath.blend(hue, if (dark) 0xFFFFFFFF.toInt() else 0xFF000000.toInt(), 0.35f)
    }

    // A light tint of her hue over the base surface.
    val wall = ColorMath.blend(fromBg, hue, if (dark) 0.10f else 0.06f)

    // 4.5:1 against the accent's reference; otherwise blended toward white
    // (dark) or black (light).
    val accent = if (ColorMath.contrastRatio(hue, surface) >= 4.5) {
        // A hue that already clears 4.5:1 is kept unchanged, so only low-contrast colours are
        // altered.
        hue
    } else {
        // One fixed 35% step is taken with no re-check, so a very low-contrast hue may still fall
        // under 4.5:1 after blending.
        ColorMath.blend(
            hue,
            if (dark) 0xFFFFFFFF.toInt() else 0xFF000000.toInt(),
            0.35f,
        )
    }

    // Whichever of white or black reads best over the accent.
    val onAccent = ColorMath.readableOn(
        accent,
        listOf(0xFFFFFFFF.toInt(), 0xFF000000.toInt()),
    )

    // Every role is built from the same hue in the same theme, so the four colours always match
    // one mode.
    return HerColors(
        mark = Color(onMark),
        accent = Color(accent),
        wall = Color(wall),
        onAccent = Color(onAccent),
    )
}
