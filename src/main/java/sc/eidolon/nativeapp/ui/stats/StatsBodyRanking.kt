/*
 * Builds a top-by-turns list from the range's per-character stats and passes it, with the
 * character map and base URL, to Ranking.
 */
package sc.eidolon.nativeapp.ui.stats

import androidx.compose.runtime.Composable
import sc.eidolon.nativeapp.model.Character
import sc.eidolon.nativeapp.model.Stats

// 按回合数取前五个角色（回合 > 0）显示排行，没有时不显示。
@Composable
internal fun StatsBodyRanking(
    stats: Stats,
    characters: Map<String, Character>,
    baseUrl: String,
) {
    val rangeCharacters = stats.range.characters
    // Zero-turn entries go before sorting, so turns 9, 0, 4 yield [9, 4].
    val topByTurns = rangeCharacters
        .filter { it.turns > 0 }
        .sortedByDescending { it.turns }
        .take(5)
    // An empty list emits nothing.
    if (topByTurns.isNotEmpty()) {
        Ranking(
            title = "聊得最多",
            entries = topByTurns,
            characters = characters,
            baseUrl = baseUrl,
            value = { it.turns },
            suffix = { "$it 回合" },
        )
    }
}
