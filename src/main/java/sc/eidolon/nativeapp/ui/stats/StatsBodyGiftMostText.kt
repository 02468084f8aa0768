/*
 * Renders a single line naming the character who received the most gifts, together with the gift
 * count, in the small on-surface-variant text style.
 */
package sc.eidolon.nativeapp.ui.stats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sc.eidolon.nativeapp.model.Character
import sc.eidolon.nativeapp.model.StatsGiftMost

internal class StatsBodyGiftMostText(
    private val characters: Map<String, Character>,
    private val most: StatsGiftMost,
) {

    @Composable
    fun LazyItemScope.Content() {
        // If the id has no entry in characters, the raw id is shown in place of a name.
        val name = characters[most.characterId]?.name ?: most.characterId
        Text(
            "礼物送得最多：" + name + "（" + most.given + " 件）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
