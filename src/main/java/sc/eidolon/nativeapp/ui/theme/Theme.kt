/*
 * Defines the app's fixed colours and the Material 3 theme built from them. Paper and Ink fill the
 * light scheme's background and surface roles, while the dark scheme uses PaperDark as background
 * and InkDark for text over background and surface. The other roles in each scheme are neutral
 * greys, with Destructive as the error colour in both. EidolonTheme picks a scheme from the system
 * dark-mode setting and passes it to MaterialTheme with one shared typography and one shared set
 * of shapes, so content inside it resolves theme lookups to these values.
 */
package sc.eidolon.nativeapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The paired paper/ink palette. */
val Paper = Color(0xFFFFFFFF)
/**
 * Ink is the same near-black as PaperDark, so the dark swap turns the light mode's text colour
 * into its background.
 */
val Ink = Color(0xFF0A0A0A)

// Dark roles: the paired swap — paper becomes the dark surface, ink
// becomes near-white, and the producer's ink-block inverts with them.
val PaperDark = Color(0xFF0A0A0A)
val InkDark = Color(0xFFFAFAFA)
/**
 * Producer colours come in fill/text pairs: ProducerInk with ProducerInkText in light mode, and
 * ProducerInkDark with ProducerInkTextDark in dark mode, where the fill turns light and the text
 * turns dark.
 */
val ProducerInk = Color(0xFF1C2A4A)
/**
 * This is the value herColors uses as the light-mode reference for the accent, and
 * ProducerInkTextDark matches its dark-mode reference.
 */
val ProducerInkText = Color(0xFFFBFCFE)
val ProducerInkDark = Color(0xFFA9C6F5)
val ProducerInkTextDark = Color(0xFF14171D)
val HerBubbleDark = Color(0xFF2B2E33)
/**
 * Used as the error role in both schemes, with white as onError.
 */
val Destructive = Color(0xFFC8283C)

/**
 * Neutral light scheme: near-black primary, grey secondary and outlines,
 * with paper/ink as background and surface.
 */
private val LightScheme = lightColorScheme(
    primary = Color(0xFF171717),
    onPrimary = Color(0xFFFAFAFA),
    secondary = Color(0xFFF5F5F5),
    onSecondary = Color(0xFF171717),
    background = Paper,
    onBackground = Ink,
    surface = Paper,
    onSurface = Ink,
    surfaceVariant = Color(0xFFF5F5F5),
    onSurfaceVariant = Color(0xFF696969),
    error = Destructive,
    onError = Color.White,
    outline = Color(0xFFA1A1A1),
    outlineVariant = Color(0xFFE5E5E5),
)

/**
 * Dark swap: light primary on a near-black background, dark grey
 * secondary and a translucent white outline variant.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFFE5E5E5),
    onPrimary = Color(0xFF171717),
    secondary = Color(0xFF262626),
    onSecondary = Color(0xFFFAFAFA),
    background = PaperDark,
    onBackground = InkDark,
    surface = Color(0xFF171717),
    onSurface = InkDark,
    surfaceVariant = Color(0xFF262626),
    onSurfaceVariant = Color(0xFFA1A1A1),
    error = Destructive,
    onError = Color.White,
    outline = Color(0xFF737373),
    outlineVariant = Color(0x1AFFFFFF),
)

/** Type roles — sans-serif everywhere. */
private val EidolonTypography = Typography(
    headlineSmall = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        lineHeight = 28.sp,
        fontFamily = FontFamily.SansSerif,
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        lineHeight = 24.sp,
        fontFamily = FontFamily.SansSerif,
    ),
    bodyLarge = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 22.sp,
        fontFamily = FontFamily.SansSerif,
    ),
    bodyMedium = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 22.sp,
        fontFamily = FontFamily.SansSerif,
    ),
    bodySmall = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        fontFamily = FontFamily.SansSerif,
    ),
    labelSmall = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 11.sp,
        lineHeight = 16.sp,
        fontFamily = FontFamily.SansSerif,
    ),
)

/** Rounded corner radii from extraSmall (4dp) up to extraLarge (22dp). */
private val EidolonShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(10.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(22.dp),
)

@Composable
fun EidolonTheme(content: @Composable () -> Unit) {
    // This is the same system dark-mode check that herColors uses, so the scheme and her colours
    // switch together when the setting changes.
    val colors = if (isSystemInDarkTheme()) DarkScheme else LightScheme
    // Only the colour scheme depends on the mode. Shapes and typography are the same in light and
    // dark.
    MaterialTheme(colorScheme = colors, shapes = EidolonShapes, typography = EidolonTypography, content = content)
}
