/*
 * Two composable lambdas draw white outlined Material icons for the hang-up and outfit-change
 * buttons, and callers pass them in as content slots. Padding is part of each icon's own modifier,
 * so the hang-up icon takes 28dp plus 18dp on each side, 64dp across.
 */
package sc.eidolon.nativeapp.ui.call

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * As an object, each lambda is built once and shared by every caller.
 */
object CallScreenIcons {
    /** 挂断按钮的图标。 */
    internal val hangUpIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.CallEnd,
            contentDescription = "挂断",
            modifier = Modifier.padding(18.dp).size(28.dp),
            tint = Color.White,
        )
    }

    /** 更换衣装按钮的图标。 */
    internal val outfitIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Checkroom,
            contentDescription = "更换衣装",
            modifier = Modifier.padding(8.dp),
            tint = Color.White.copy(alpha = 0.9f),
        )
    }
}
