/*
 * Draws gift pictures inside rounded surfaceVariant boxes, loading WebP files from a base URL with
 * Coil's AsyncImage. GiftArt shows the reset-card image when reset is true, otherwise the image
 * named by the gift's id, and shows a text label when neither applies. GiftThumb always loads by a
 * bare id and has no label fallback.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import sc.eidolon.nativeapp.model.GiftInfo

/** 礼物大图（按原比例适配）。reset=true 显示重置卡，否则按礼物 id 加载图，无图地址时显示文字标签。 */
@Composable
fun GiftArt(
    baseUrl: String,
    info: GiftInfo?,
    modifier: Modifier = Modifier,
    reset: Boolean = false,
) {
    // Reset is checked first, so a reset card never shows a gift image even when info is set. With
    // baseUrl B and gift id 42, the URL is B/gifts/42.webp.
    val url = when {
        reset -> "$baseUrl/reset-card/reset-card.webp"
        info != null -> "$baseUrl/gifts/${info.id}.webp"
        else -> null
    }
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            // Fit keeps the image's aspect ratio inside the 4dp padding, so any spare space shows
            // the box background.
            AsyncImage(
                model = url,
                contentDescription = if (reset) "重置卡" else info?.name,
                modifier = Modifier.fillMaxSize().padding(4.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            val label = when {
                reset -> "重置卡"
                else -> info?.name?.take(2) ?: ""
            }
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** 小尺寸礼物缩略图。 */
@Composable
fun GiftThumb(baseUrl: String, giftId: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is null, so accessibility services treat the thumbnail as decorative.
        AsyncImage(
            model = "$baseUrl/gifts/$giftId.webp",
            contentDescription = null,
            modifier = Modifier.fillMaxSize().padding(2.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
