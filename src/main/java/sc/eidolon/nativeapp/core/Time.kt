package sc.eidolon.nativeapp.core

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Server timestamps (ISO-8601) and the app's Chinese date labels. */
object Time {
    private val clock = DateTimeFormatter.ofPattern("HH:mm")

    /** Null for a missing or unreadable timestamp; one without an offset is read as UTC. */
    fun parseInstant(raw: String?): Instant? {
        if (raw.isNullOrBlank()) return null
        return runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(raw) }.getOrNull()
            ?: runCatching { java.time.LocalDateTime.parse(raw).toInstant(java.time.ZoneOffset.UTC) }.getOrNull()
    }

    fun zone(): ZoneId = ZoneId.systemDefault()

    fun localDate(at: Instant, zone: ZoneId): LocalDate = at.atZone(zone).toLocalDate()

    fun isSameDay(a: Instant, b: Instant, zone: ZoneId): Boolean = localDate(a, zone) == localDate(b, zone)

    fun formatClock(at: Instant, zone: ZoneId): String = clock.format(at.atZone(zone))

    /** "今天" / "昨天" / "3月14日" / "2025年3月14日". */
    fun formatDaySeparator(at: Instant, now: Instant, zone: ZoneId): String {
        val d = localDate(at, zone)
        val today = localDate(now, zone)
        return when {
            d == today -> "今天"
            d == today.minusDays(1) -> "昨天"
            d.year == today.year -> "${d.monthValue}月${d.dayOfMonth}日"
            else -> "${d.year}年${d.monthValue}月${d.dayOfMonth}日"
        }
    }

    /** The conversation list's time: the clock today, "昨天", the weekday-free date otherwise. */
    fun formatListTime(at: Instant, now: Instant, zone: ZoneId): String {
        val d = localDate(at, zone)
        val today = localDate(now, zone)
        return when {
            d == today -> formatClock(at, zone)
            ChronoUnit.DAYS.between(d, today) == 1L -> "昨天"
            d.year == today.year -> "${d.monthValue}月${d.dayOfMonth}日"
            else -> "${d.year}/${d.monthValue}/${d.dayOfMonth}"
        }
    }
}
