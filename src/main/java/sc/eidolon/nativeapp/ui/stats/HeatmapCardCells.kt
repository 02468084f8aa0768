/*
 * Draws a grid of rounded squares, one per entry in cells, with weeks as columns and the seven
 * days as rows, shaded by how each count compares with most. Squares are sized to fit the
 * available width but never exceed 12dp, and they are laid out at a fixed stride of one cell plus
 * a 2dp gap.
 */
package sc.eidolon.nativeapp.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

internal class HeatmapCardCells(private val weeks: Int, private val cells: List<Int>, private val most: Int, private val empty: Color, private val primary: Color) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val gap = 2.dp
        // Fits all week columns and their gaps into maxWidth: with 300dp and 20 weeks, (300 − 38)
        // / 20 = 13.1dp, capped to 12dp.
        val cell = minOf(12.dp, (maxWidth - gap * (weeks - 1)) / weeks)
        Canvas(Modifier.fillMaxWidth().height(cell * 7 + gap * 6)) {
            // Stride between neighbouring squares, so week n starts at n × step.
            val step = cell.toPx() + gap.toPx()
            cells.forEachIndexed { index, count ->
                // Columns are weeks, rows are days of the week
                val week = index / 7
                // For example, index 9 lands in week 1, day 2.
                val day = index % 7
                // Intensity level 0..4 relative to the highest count
                val level = if (count > 0 && most > 0) {
                    (count.toFloat() / most * 4).roundToInt().coerceIn(1, 4)
                } else {
                    // A zero count, or a zero maximum, gives level 0 and the empty color.
                    0
                }
                // With most = 10, a count of 3 gives 1.2, rounded to level 1 and alpha 0.38; a
                // count of 10 gives level 4 and alpha 0.98. Tiny nonzero counts are lifted to
                // level 1, so they never look empty.
                val color = if (level == 0) empty else primary.copy(alpha = level * 0.2f + 0.18f)
                drawRoundRect(
                    color = color,
                    topLeft = Offset(week * step, day * step),
                    size = Size(cell.toPx(), cell.toPx()),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                )
            }
        }
    }
}
