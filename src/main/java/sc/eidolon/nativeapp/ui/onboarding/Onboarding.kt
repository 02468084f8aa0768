/*
 * Builds the dark-themed Compose shell for the onboarding flow. It provides a local Material 3
 * color scheme and serif typography, a helper that switches the system bar icons to light while a
 * screen is shown, and two screen layouts drawn over an animated ray backdrop. WelcomeScreen and
 * OnboardingPage both wrap their content in OnboardingSurface, which installs the theme and calls
 * DarkSystemBars. Each then stacks BeamBackdrop, a darkening overlay and a Column. BeamBackdrop
 * draws one ray per RayColors entry; the welcome screen draws it at full intensity, other pages at
 * 0.35.
 */
package sc.eidolon.nativeapp.ui.onboarding

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color as AndroidColor
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import kotlin.math.cos
import kotlin.math.sin

/**
 * The order of this list sets each ray's angle from left to right in BeamBackdrop, and its length
 * sets the spacing between rays. The 29 entries give 28 gaps across 156 degrees, about 5.6 degrees
 * apart. The list is parsed and adjusted once, when the top-level values are initialized.
 */
private val RayColors = listOf(
    "#ffbad6",
    "#144384",
    "#ffe012",
    "#f84cad",
    "#a846fb",
    "#006047",
    "#3b91c4",
    "#d9f2ff",
    "#e5461c",
    "#f93b90",
    "#ffc602",
    "#89c3eb",
    "#90e667",
    "#f54275",
    "#e75bec",
    "#fbfafa",
    "#f30100",
    "#5ce626",
    "#ff00ff",
    "#50d0d0",
    "#be1e3e",
    "#7967c3",
    "#ffc639",
    "#a6ceb6",
    "#760f10",
    "#24130d",
    "#e0b5d3",
    "#ead7a4",
    "#c3d825",
).map { hex ->
    val color = Color(AndroidColor.parseColor(hex))
    // 光效底图很暗，深色 hex 会看不清；向白色提亮 35% 让每条光线都可辨认。
    if (color.luminance() >= 0.18f) {
        // Colors at or above the 0.18 relative-luminance threshold are kept exactly as parsed.
        color
    } else {
        // Each channel moves 35% of its remaining distance toward 1. For example, channels (0.1,
        // 0.2, 0.3) become (0.415, 0.48, 0.545). Alpha is forced to fully opaque; the backdrop
        // applies its own alpha per frame.
        Color(
            red = color.red + (1f - color.red) * 0.35f,
            green = color.green + (1f - color.green) * 0.35f,
            blue = color.blue + (1f - color.blue) * 0.35f,
            alpha = 1f,
        )
    }
}

/**
 * 应用于 onboarding 的局部 dark theme。
 *
 *  - 用 M3 ColorScheme / Typography 而非硬编码颜色，让 Button / Text 等
 *    M3 内置控件自动从中取色。
 */
private val OnboardingColors = darkColorScheme(
    primary = Color(0xFFF4F5F7), // 主操作亮色
    onPrimary = Color(0xFF101319), // 亮色上深色字
    background = Color(0xFF080A0F), // 最深背景
    onBackground = Color(0xFFF4F5F7), // 主标题
    surface = Color(0xFF0E121A), // 卡片 / 输入框底
    onSurface = Color(0xFFF4F5F7), // 卡片内主文字
    surfaceVariant = Color(0xFF171C26), // 边框 / 分隔线
    onSurfaceVariant = Color(0xFFAAB2C0), // 次要文字
    error = Color(0xFFFF8A9A), // 警示色
    onError = Color(0xFF2A0A10),
    outline = Color(0xFF3A4150),
)

/**
 * Starts from the default Material 3 type scale and switches only displayLarge, headlineLarge,
 * headlineMedium and titleLarge to serif. Every other style, including the titleMedium and
 * bodyMedium used below, keeps its default font.
 */
private val OnboardingTypography: Typography = Typography().let { base ->
    base.copy(
        // displayLarge 用 serif，放大字号与行高并加宽字距。
        displayLarge = base.displayLarge.copy(
            fontFamily = FontFamily.Serif,
            fontSize = 48.sp,
            lineHeight = 54.sp,
            letterSpacing = 1.sp,
        ),
        headlineLarge = base.headlineLarge.copy(fontFamily = FontFamily.Serif),
        headlineMedium = base.headlineMedium.copy(fontFamily = FontFamily.Serif),
        titleLarge = base.titleLarge.copy(fontFamily = FontFamily.Serif),
    )
}

/** 把 onboarding 页面包在专用的 M3 Theme 里，并切换为深色 system bars。 */
@Composable
fun OnboardingSurface(content: @Composable () -> Unit) {
    // The theme applies only inside this call, so the rest of the app keeps its own colors and
    // type.
    MaterialTheme(
        colorScheme = OnboardingColors,
        typography = OnboardingTypography,
    ) {
        // MaterialTheme.colorScheme is read inside the theme lambda, so background here resolves
        // to OnboardingColors, not the app's outer scheme.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Called from the shared surface, so every screen built on OnboardingSurface switches
            // the bars on entry and restores them when it leaves composition.
            DarkSystemBars()
            content()
        }
    }
}

/**
 * Unwraps nested ContextWrapper layers recursively until an Activity is found. It returns null if
 * the chain ends in a context that is neither an Activity nor a wrapper.
 */
private fun Context.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }

/**
 * onboarding 页背景很深，这里显式声明深色 system bars：
 *  - `isAppearanceLightStatusBars = false` → 状态栏图标浅色，深色背景上可见。
 *  - 同步 `isAppearanceLightNavigationBars = false`。
 *
 * `DisposableEffect` 在退出时还原之前的 appearance 状态。
 */
@Composable
internal fun DarkSystemBars() {
    val view = LocalView.current
    // With no Activity window there is nothing to configure, so the composable returns before
    // registering any effect.
    val window = (view.context.findActivity())?.window ?: return
    // Keyed on the window: if the window changes, onDispose restores the old window's flags before
    // the new one is changed.
    DisposableEffect(window) {
        // The controller is obtained once per effect run, so the same instance is used both to
        // read the old flags and to restore them.
        val controller = WindowCompat.getInsetsController(window, view)
        // 进入 onboarding：显式 dark theme（图标浅色，黑背景可见）。
        val previousStatusLight = controller.isAppearanceLightStatusBars
        // Both flags are captured before being overwritten; reading them after the next two lines
        // would record false and lose the real previous state.
        val previousNavLight = controller.isAppearanceLightNavigationBars
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
        onDispose {
            // 还原进入前的状态。
            controller.isAppearanceLightStatusBars = previousStatusLight
            controller.isAppearanceLightNavigationBars = previousNavLight
        }
    }
}

/** 流程入口，单按钮"开始"进入流程。 */
@Composable
fun WelcomeScreen(onStart: () -> Unit, startLabel: String = "开始") {
    // 标题与按钮 fade + slide-up 入场。
    var shown by remember { mutableStateOf(false) }
    // shown starts false and flips to true after the first composition. AnimatedVisibility
    // therefore sees a false-to-true change and plays its enter animation; starting at true would
    // show the content without animating.
    LaunchedEffect(Unit) { shown = true }

    OnboardingSurface {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Full intensity on the welcome screen, so the white stem, rays and glow use their
            // maximum alpha.
            BeamBackdrop(intensity = 1f)
            // Overlay that stays clear over the top 62% and darkens toward the bottom, behind the
            // disclaimer text.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Transparent,
                                0.62f to Color.Black.copy(alpha = 0.18f),
                                1f to Color.Black.copy(alpha = 0.72f),
                            ),
                        ),
            )
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .systemBarsPadding()
                        .padding(horizontal = 32.dp, vertical = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This spacer and the matching one below share the free height equally, centering
                // the icon and button group vertically while the disclaimer sits at the bottom.
                Spacer(Modifier.weight(1f))

                // Slides in from a sixth of its own height below its resting place while fading in
                // over 900 ms.
                AnimatedVisibility(
                    visible = shown,
                    enter =
                        fadeIn(tween(900)) +
                            slideInVertically(tween(900)) { it / 6 },
                ) {
                    MarkIcon(size = 132, showFeet = false, stroke = false)
                }

                Spacer(Modifier.height(48.dp))

                // The button uses a longer 1100 ms animation and a smaller one-eighth offset, so
                // it settles after the icon.
                AnimatedVisibility(
                    visible = shown,
                    enter =
                        fadeIn(tween(1100)) +
                            slideInVertically(tween(1100)) { it / 8 },
                ) {
                    // Colors are inverted from the theme: a light container with dark text taken
                    // from the background color.
                    Button(
                        onClick = onStart,
                        modifier =
                            Modifier
                                .widthIn(min = 180.dp)
                                .height(52.dp),
                        shape = RoundedCornerShape(100.dp),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.onBackground,
                                contentColor = MaterialTheme.colorScheme.background,
                            ),
                    ) {
                        Text(text = startLabel, style = MaterialTheme.typography.titleMedium)
                    }
                }

                Spacer(Modifier.weight(1f))

                Text(
                    text = "非官方粉丝作品，与版权方无关。角色由 AI 扮演。",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * 流程页面骨架：给所有 onboarding page（除 Welcome）提供品牌光效底图、顶部返回
 * IconButton + 大号 serif 主标题 + 副标题。外部传入 `content` 插槽放真实输入和操作。
 *
 * - `subtitle` 可为 null 或空白，此时不显示副标题
 * - `onBack` 可为 null，此时不渲染返回按钮
 */
@Composable
fun OnboardingPage(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Unlike the welcome screen, this layout scrolls, so its Column uses fixed spacers rather than
    // weights.
    OnboardingSurface {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Dimmed to 35% intensity, with a further 32% black layer on top, so form content
            // stays readable over the rays.
            BeamBackdrop(intensity = 0.35f)
            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f)))
            // systemBarsPadding followed by consumeWindowInsets marks the system bar insets as
            // used. imePadding then adds only the part of the keyboard height not already covered.
            // Because verticalScroll comes after imePadding, content scrolls within the area above
            // the keyboard.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .systemBarsPadding()
                        .consumeWindowInsets(WindowInsets.systemBars)
                        .imePadding()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 28.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The back control is a text glyph inside an IconButton and appears only when a
                // callback is supplied.
                if (onBack != null) {
                    IconButton(onClick = onBack) {
                        Text(
                            text = "‹",
                            style = MaterialTheme.typography.headlineLarge,
                            color = MaterialTheme.colorScheme.onBackground,
                        )
                    }
                }
                // The taller spacer takes the place of the missing back button, so the title
                // starts lower when there is none.
                Spacer(Modifier.height(if (onBack == null) 36.dp else 8.dp))
                Text(
                    text = title,
                    style = MaterialTheme.typography.headlineLarge,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                // isNullOrBlank lets the smart cast treat subtitle as non-null inside the block; a
                // string of only spaces is skipped like null.
                if (!subtitle.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The caller's content is placed between fixed gaps of 28 dp above and 32 dp
                // below, so the last control is not flush with the scroll end.
                Spacer(Modifier.height(28.dp))
                content()
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

/** 光效底图：一束白光从顶部落到汇聚点，再向下散成彩色光束，透明度随 phase 缓慢起伏。 */
@Composable
private fun BeamBackdrop(intensity: Float) {
    val transition = rememberInfiniteTransition(label = "beam")
    // The phase runs linearly from 0 to 1 every 9 seconds and then restarts. Ray alpha uses
    // sin(2π·phase), which has the same value at 0 and 1, so the restart does not cause a visible
    // jump.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(9_000, easing = LinearEasing)),
        label = "beam-phase",
    )
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawRect(
            brush =
                Brush.verticalGradient(
                    0f to Color(0xFF07090D),
                    0.55f to Color(0xFF0B0F16),
                    1f to Color(0xFF050608),
                ),
        )
        // The convergence point is horizontally centered at 38% of the canvas height. The stem,
        // every ray and the glow all use it.
        val center = Offset(size.width / 2f, size.height * 0.38f)
        val headY = center.y
        // A single white line falls from the top edge to the convergence point.
        drawLine(
            color = Color.White.copy(alpha = 0.72f * intensity),
            start = Offset(size.width / 2f, 0f),
            end = center,
            strokeWidth = 1.2.dp.toPx(),
        )
        // When the list has one or fewer entries, progress is fixed at 0.5, which avoids dividing
        // by zero and points the single ray straight down.
        RayColors.forEachIndexed { index, color ->
            val progress = if (RayColors.size <= 1) 0.5f else index / (RayColors.size - 1f)
            // Maps progress 0..1 to -78..+78 degrees. For example, the middle index, 14 of 28,
            // gives 0 degrees, straight down.
            val spreadDegrees = -78f + progress * 156f
            val radians = Math.toRadians(spreadDegrees.toDouble())
            // Each ray is 1.08 times the canvas height long, so even the steepest ray reaches past
            // the visible edge.
            val length = size.height * 1.08f
            val end =
                Offset(
                    x = size.width / 2f + sin(radians).toFloat() * length,
                    y = headY + cos(radians).toFloat() * length,
                )
            // Each index adds a 0.55-radian offset, so neighboring rays pulse out of step rather
            // than in unison.
            val phaseWave = sin(phase * 2.0 * Math.PI + index * 0.55).toFloat()
            // Alpha swings between 0.10 and 0.34, then is scaled by intensity; at 0.35 the range
            // becomes about 0.035 to 0.12.
            drawLine(
                color = color.copy(alpha = intensity * (0.22f + phaseWave * 0.12f)),
                start = center,
                end = end,
                strokeWidth = 0.9.dp.toPx(),
            )
        }
        // The radial glow fades from half-opaque white to transparent over 64 dp. It is drawn
        // last, so it sits above the ray origins.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(
                    Color.White.copy(alpha = 0.50f * intensity),
                    Color.Transparent,
                ),
                center = center,
                radius = 64.dp.toPx(),
            ),
            radius = 64.dp.toPx(),
            center = center,
        )
    }
}
