package sc.eidolon.nativeapp.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import sc.eidolon.nativeapp.core.Time

/**
 * Turns the flat entry list into display lines: a day separator before the first entry
 * of each local day, and each entry flagged with whether it opens or closes a group of
 * consecutive entries by the same kind of author.
 */
object MessageLines {
    fun linesOf(entries: List<Entry>, now: Instant, zone: ZoneId): List<ChatLine> {
        val out = mutableListOf<ChatLine>()
        var lastDay: LocalDate? = null
        entries.forEachIndexed { i, entry ->
            val day = Time.localDate(entry.at, zone)
            // The first entry always gets a separator because lastDay starts null.
            if (day != lastDay) {
                out += ChatLine.Day(Time.formatDaySeparator(entry.at, now, zone), day)
                lastDay = day
            }
            // Index neighbours come from the raw entry list, so grouping ignores the inserted day
            // lines; the same-day check in sameGroup supplies that break instead.
            val prev = entries.getOrNull(i - 1)
            val next = entries.getOrNull(i + 1)
            out += ChatLine.Item(
                entry,
                first = prev == null || !sameGroup(prev, entry, zone),
                last = next == null || !sameGroup(entry, next, zone),
            )
        }
        return out
    }

    /**
     * Order matters: events and day changes are checked before the reach-out rule, so b's
     * reach-out flag only matters between same-day non-event entries.
     */
    private fun sameGroup(a: Entry, b: Entry, zone: ZoneId): Boolean = when {
        a is Entry.Event || b is Entry.Event -> false  // events never join a group
        !Time.isSameDay(a.at, b.at, zone) -> false  // the day separator breaks a group
        b is Entry.Character && b.reachOut -> false  // a reach-out starts its own group
        else -> (a is Entry.User && b is Entry.User) ||
            (a is Entry.Character && b is Entry.Character)
    }
}
