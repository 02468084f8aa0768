/*
 * Draws a filled disc or a ring at the top of a square canvas of `size` dp, with two small foot
 * dots below it when `showFeet` is set.
 */
package sc.eidolon.nativeapp.ui.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** The app's mark: a plain placeholder shape, a disc (or ring) with two small feet if asked. */
@Composable
fun MarkIcon(size: Int, showFeet: Boolean, stroke: Boolean) {
    val color = MaterialTheme.colorScheme.onBackground
    Canvas(Modifier.size(size.dp)) {
        // At 100px with feet, the radius is 38, the centre y is 40, and the disc spans y 2 to 78.
        // The feet have radius 6.84 at y 92 and x 38 and 62.
        val radius = this.size.minDimension * if (showFeet) 0.38f else 0.48f
        val centre = Offset(this.size.width / 2, radius + this.size.height * 0.02f)
        if (stroke) {
            // The stroke is centred on the path, so pulling the radius in by half the 6dp width
            // puts the ring's outer edge on `radius`.
            drawCircle(color, radius - 3.dp.toPx(), centre, style = Stroke(width = 6.dp.toPx()))
        } else {
            drawCircle(color, radius, centre)
        }
        if (showFeet) {
            val y = this.size.height * 0.92f
            drawCircle(color, radius * 0.18f, Offset(this.size.width * 0.38f, y))
            drawCircle(color, radius * 0.18f, Offset(this.size.width * 0.62f, y))
        }
    }
}
