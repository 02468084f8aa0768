/*
 * Draws a fixed 1080×1350 PNG summary card from a Stats snapshot and hands it to the Android share
 * chooser. share renders on the IO dispatcher, writes the bitmap to one fixed cache file, wraps it
 * in a FileProvider URI and starts a chooser; any exception on that path comes back as a failed
 * Result instead of being thrown. draw picks one accent colour from the character with the most
 * turns and reuses it for the glow, leader dots, heatmap cells and right edge stripe.
 */
package sc.eidolon.nativeapp.ui.stats

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.FileProvider
import androidx.core.graphics.toColorInt
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sc.eidolon.nativeapp.model.Character
import sc.eidolon.nativeapp.model.Stats
import kotlin.math.max
import kotlin.math.roundToInt

/** Renders a share card for the currently selected span and opens the system sheet. */
object StatsShare {
    /**
     * Every call overwrites the same cache file, so a later share replaces the image an earlier
     * one pointed at. The authority must match the app's declared FileProvider, otherwise
     * getUriForFile throws and the Result fails.
     */
    suspend fun share(
        context: Context,
        stats: Stats,
        characters: Map<String, Character>,
    ): Result<Unit> = runCatching {
        val bitmap = withContext(Dispatchers.IO) { draw(stats, characters) }
        val directory = File(context.cacheDir, "share").apply { mkdirs() }
        val file = File(directory, "eidolon-stats.png")
        withContext(Dispatchers.IO) {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without the read grant the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, "分享统计")
        // Starting an activity from a non-Activity context requires a new task, otherwise
        // startActivity throws.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    private fun draw(stats: Stats, characters: Map<String, Character>): Bitmap {
        val width = 1080
        val height = 1350
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor("#0B0E14".toColorInt())

        // Ties resolve to the first maximal entry; with no characters, a missing profile or an
        // unparsable colour string, the fixed blue is used.
        val top = stats.range.characters.maxByOrNull { it.turns }
        val accent = top?.characterId
            ?.let { characters[it]?.color }
            ?.let { runCatching { it.toColorInt() }.getOrNull() }
            ?: "#7FB4FF".toColorInt()
        val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The glow sits near the top-right corner and fades from 32% accent to fully
            // transparent at radius 640; CLAMP keeps everything farther out transparent.
            shader = RadialGradient(
                880f,
                140f,
                640f,
                intArrayOf(accent.withTraceAlpha(0.32f), accent.withTraceAlpha(0f)),
                null,
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(0f, 0f, width.toFloat(), 760f, glow)

        val title = paint(76f, "#F4F5F7", Typeface.SERIF)
        val label = paint(32f, "#AAB2C0")
        val number = paint(120f, "#F4F5F7")
        val value = paint(30f, "#AAB2C0")
        val meta = paint(28f, "#AAB2C0")
        val name = paint(38f, "#F4F5F7")
        val foot = paint(24f, "#6F7888")

        canvas.drawRect(0f, 0f, width.toFloat(), 8f, paint(8f, "#F4F5F7"))
        canvas.drawText("Eidolon-SC", 80f, 150f, title)
        canvas.drawText("和她们的往来", 80f, 205f, label)

        canvas.drawText("认识", 80f, 330f, value)
        canvas.drawText("${stats.daysKnown}", 80f, 450f, number)
        // The unit is placed after the measured width of the number plus a 16px gap, so it follows
        // any digit count.
        canvas.drawText("天", 80f + number.measureText("${stats.daysKnown}") + 16f, 450f, value)

        canvas.drawText("本次范围", 80f, 545f, value)
        val turnCount = stats.range.turns.toString()
        canvas.drawText(turnCount, 80f, 650f, number)
        canvas.drawText(
            "个回合 · ${rangeLabel(stats.range.span)}",
            80f + number.measureText(turnCount) + 16f,
            650f,
            value,
        )
        val calls = stats.range.calls
        val gifts = stats.range.gifts?.given
        // Parts whose takeIf fails become null and are dropped, e.g. 0 calls, 90 seconds and no
        // gifts leave only a minutes part showing 2, with no separator.
        val summary = listOfNotNull(
            "通话 ${calls.count} 次".takeIf { calls.count > 0 },
            "通话 ${callMinutes(calls.seconds)} 分".takeIf { calls.seconds > 0 },
            "礼物 $gifts 件".takeIf { gifts != null && gifts > 0 },
        ).joinToString(" · ")
        if (summary.isNotEmpty()) canvas.drawText(summary, 80f, 712f, meta)

        canvas.drawText("聊得最多", 80f, 780f, value)
        var row = 825f
        // At most three rows 76px apart from 825, so the last baseline is 977, above the visits
        // line at 1040.
        val leaders = stats.range.characters
            .filter { it.turns > 0 }
            .sortedByDescending { it.turns }
            .take(3)
        if (leaders.isEmpty()) {
            canvas.drawText("还没有聊过", 80f, row, meta)
        } else {
            leaders.forEach { character ->
                val profile = characters[character.characterId]
                val color = profile
                    ?.color
                    ?.let { runCatching { it.toColorInt() }.getOrNull() }
                    ?: accent
                // hex drops the alpha byte, so the dot is always opaque; it is centred 12px above
                // the baseline to line up with the name.
                canvas.drawCircle(96f, row - 12f, 12f, paint(24f, color.hex()))
                canvas.drawText(profile?.name ?: character.characterId, 130f, row, name)
                val turns = "${character.turns} 回合"
                // Right-aligned so the text ends 80px from the right edge.
                canvas.drawText(turns, width - 80f - meta.measureText(turns), row, meta)
                row += 76f
            }
        }

        canvas.drawText(
            "连续来访 ${stats.visits.current} 天 · 最长 ${stats.visits.longest} 天",
            80f,
            1040f,
            meta,
        )

        val cells = stats.heatmap.counts
        canvas.drawText("过去一年的来访", 80f, 1110f, value)
        // An empty heatmap gives null, treated as 0, which makes every cell level 0.
        val maximum = cells.maxOrNull().orZero()
        val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        cells.forEachIndexed { index, count ->
            val level = when {
                maximum <= 0 || count <= 0 -> 0
                else -> ((count.toFloat() / maximum) * 4).toInt().coerceIn(1, 4)
            }
            cellPaint.color = if (level == 0) {
                "#242A35".toColorInt()
            } else {
                // Alpha runs from 0.36 at level 1 to 0.96 at level 4.
                accent.withTraceAlpha(0.16f + (level * 0.20f))
            }
            // Cells fill column by column, seven rows each, on a 17px pitch with 14px squares:
            // index 8 lands at (97, 1145).
            val x = 80f + (index / 7) * 17f
            val y = 1128f + (index % 7) * 17f
            canvas.drawRoundRect(RectF(x, y, x + 14f, y + 14f), 3f, 3f, cellPaint)
        }

        // The date comes from the device's default time zone.
        canvas.drawText(LocalDate.now().toString(), 80f, 1278f, foot)
        canvas.drawText("非官方粉丝作品，角色由 AI 扮演", 80f, 1318f, foot)
        canvas.drawRect(width - 14f, 0f, width.toFloat(), height.toFloat(), paint(14f, accent.hex()))
        return bitmap
    }

    private fun paint(
        size: Float,
        color: String,
        typeface: Typeface = Typeface.SANS_SERIF,
    ) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color.toColorInt()
        textSize = size
        this.typeface = typeface
    }

    /**
     * Only the RGB bits survive, so paint parses the result as opaque.
     */
    private fun Int.hex(): String = "#%06X".format(0xFFFFFF and this)

    /**
     * Replaces the alpha byte: 0.32 gives 81. Values above 127 shifted left 24 make a negative
     * Int, which is still valid ARGB.
     */
    private fun Int.withTraceAlpha(alpha: Float): Int =
        (alpha.coerceIn(0f, 1f) * 255).toInt().shl(24) or (this and 0xFFFFFF)

    private fun Int?.orZero(): Int = this ?: 0

    /**
     * Any span other than the two known codes gets the all-time label.
     */
    private fun rangeLabel(span: String): String = when (span) {
        "30d" -> "近 30 天"
        "1y" -> "近一年"
        else -> "全部"
    }
}

/**
 * Positive durations round to the nearest minute but never below 1: 20 seconds gives 1, 90 seconds
 * gives 2.
 */
internal fun callMinutes(seconds: Double): Int =
    if (seconds <= 0) 0 else max(1, (seconds / 60).roundToInt())

internal fun callMinutes(seconds: Int): Int = callMinutes(seconds.toDouble())
