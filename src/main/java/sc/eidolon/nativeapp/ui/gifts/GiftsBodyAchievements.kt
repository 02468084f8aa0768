/*
 * Holds an achievements list and, when invoked for a lazy list item, renders AchievementsCard with
 * it; the item scope goes unused.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sc.eidolon.nativeapp.model.Achievement

internal class GiftsBodyAchievements(
    private val achievements: List<Achievement>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = AchievementsCard(achievements = achievements)
}
