/*
 * Groups statistics for one span, including turn total, per-hour counts, characters, calls and
 * gifts, where gifts may be null.
 */
package sc.eidolon.nativeapp.model

data class StatsRange(
    val span: String,
    val turns: Int,
    val byHour: List<Int>,
    val characters: List<CharacterStats>,
    val calls: StatsCalls,
    val gifts: StatsGifts?,
)
