package sc.eidolon.nativeapp.model

import java.time.Instant

/**
 * The open conversation's log. Recorded entries are keyed by id (`m…`,
 * `r…`, `e…`); a turn in flight adds two provisional entries: the user's
 * message and the pending reply.
 */
data class ConversationLog(
    val entries: List<Entry> = emptyList(),
    val turn: Turn? = null // the turn in flight, if any
) {
    /**
     * Derived from the entries on each read, so an Ended event from Loaded, EventRecorded or Done
     * all count.
     */
    val isEnded: Boolean get() = entries.any { it is Entry.Event && it.kind == EventKind.Ended }

    fun reduce(action: LogAction): ConversationLog = when (action) {
        is LogAction.Loaded ->
            ConversationLog(action.recorded.map { toEntry(it) })

        is LogAction.Submitted ->
            // Ignored while another turn is still in flight.
            if (turn == null) opened(action.text, action.at, confirmed = false) else this

        is LogAction.UserSaid ->
            turn?.let { if (it.confirmed) this else copy(turn = it.copy(confirmed = true)) }
                ?: opened(action.text, action.at, confirmed = true)

        is LogAction.Delta -> turn?.let { t ->
            copy(entries = entries.replace(t.replyKey) { e ->
                if (e is Entry.Character) e.withDelta(action) else e
            })
        } ?: this

        is LogAction.Photo -> turn?.let { t ->
            copy(entries = entries.replace(t.replyKey) { e ->
                if (e is Entry.Character) e.copy(photo = Photo(action.id, PhotoStatus.Pending)) else e
            })
        } ?: this

        is LogAction.PhotosUsedUp -> turn?.let { t ->
            copy(entries = entries.replace(t.replyKey) { e ->
                if (e is Entry.Character) e.copy(photosUsedUp = action.retryAt) else e
            })
        } ?: this

        is LogAction.Done -> turn?.let { t ->
            // The recorded message replaces the streamed reply, keeping the
            // live photo where it still applies and the used-up notice.
            val replayed = toEntry(action.message)
            // Only the reply entry is swapped; the provisional user entry keeps its "new-n" key
            // and text.
            var merged = entries.replace(t.replyKey) { shown ->
                if (replayed is Entry.Character) {
                    // photosUsedUp exists only on the streamed entry, so it is carried over or the
                    // notice would vanish when the reply settles.
                    replayed.copy(
                        photo = settledPhoto(shown, replayed),
                        photosUsedUp = (shown as? Entry.Character)?.photosUsedUp
                    )
                } else replayed
            }
            // The end event is appended after the reply, so isEnded becomes true in the same step.
            action.ended?.let { merged = merged + toEntry(it) }
            // Built without a turn, which closes it; later Delta, Photo or Done actions then leave
            // the log unchanged.
            ConversationLog(entries = merged)
        } ?: this

        // An error or interrupted stream drops the unfinished turn.
        LogAction.Error, LogAction.Interrupted -> withoutTurn()

        is LogAction.EventRecorded ->
            if (entries.any { it.key == "e${action.event.id}" }) this
            else copy(entries = entries + toEntry(action.event))
    }

    /**
     * Keys come from the entry count, e.g. with 4 entries the user entry is "new-4" and the reply
     * "new-5"; recorded keys start with m, r or e, so they never collide.
     */
    private fun opened(text: String, at: Instant, confirmed: Boolean): ConversationLog {
        val n = entries.size
        val turn = Turn(confirmed = confirmed, userKey = "new-$n", replyKey = "new-${n + 1}")
        return ConversationLog(
            entries + Entry.User(turn.userKey, text, at) + Entry.Character(turn.replyKey, emptyList(), pending = true, at = at),
            turn
        )
    }

    /**
     * With no turn in flight the log is returned unchanged, so a repeated Error or Interrupted is
     * harmless.
     */
    private fun withoutTurn(): ConversationLog {
        val t = turn ?: return this
        return ConversationLog(entries.filterNot { it.key == t.userKey || it.key == t.replyKey })
    }

    /**
     * Updates every entry with the key; entries that do not match stay in place, keeping their
     * order.
     */
    private fun List<Entry>.replace(key: String, update: (Entry) -> Entry): List<Entry> =
        map { if (it.key == key) update(it) else it }
}

/**
 * Maps a recorded item to its log entry; a message without segments falls
 * back to a single ja/zh segment.
 */
fun toEntry(recorded: Recorded): Entry = when (recorded) {
    is Recorded.UserMessage -> Entry.User("m${recorded.id}", recorded.text, recorded.at)
    is Recorded.CharacterMessage -> Entry.Character(
        key = "m${recorded.id}",
        segments = recorded.segments.ifEmpty { listOf(Segment(recorded.ja, recorded.zh)) },
        pending = false,
        at = recorded.at,
        affinity = recorded.affinity,
        photo = recorded.photo
    )
    is Recorded.ConversationEvent -> Entry.Event(
        key = "e${recorded.id}",
        kind = recorded.kind,
        at = recorded.at,
        giftName = recorded.giftName,
        giftId = recorded.giftId,
        affinity = recorded.affinity
    )
    // A reach-out renders as an ordinary character message, flagged by
    // `reachOut`.
    is Recorded.ReachOut -> Entry.Character(
        key = "r${recorded.id}",
        segments = recorded.segments.ifEmpty { listOf(Segment(recorded.ja, recorded.zh)) },
        pending = false,
        at = recorded.at,
        reachOut = true
    )
}

/** Keeps the shown photo when the recorded message carries the same one and
 *  the shown one is no longer pending; otherwise the recorded photo wins. */
internal fun settledPhoto(shown: Entry, recorded: Entry.Character): Photo? {
    // If nothing was shown, or the shown entry is not a character message, the recorded photo is
    // used as it stands.
    val prior = (shown as? Entry.Character)?.photo ?: return recorded.photo
    val now = recorded.photo
    // A pending shown photo gives way to the recorded one, so its settled status replaces the
    // pending placeholder; a settled one with the same id stays as shown.
    return if (now == null || prior.id != now.id || prior.status == PhotoStatus.Pending) now else prior
}

/** Appends one streamed delta to its segment, padding with empty segments
 *  as needed. */
internal fun Entry.Character.withDelta(d: LogAction.Delta): Entry.Character {
    // Copied so the entry's own list is never mutated; the new entry holds the copy.
    val updated = segments.toMutableList()
    // Deltas may arrive for a later segment first, e.g. segment 2 on an empty list adds three
    // empty segments.
    while (updated.size <= d.segment) updated.add(Segment("", ""))
    val seg = updated[d.segment]
    // The when covers every Lang, so adding a language is a compile error here until it is
    // handled.
    updated[d.segment] = when (d.lang) {
        Lang.Ja -> seg.copy(ja = seg.ja + d.text)
        Lang.Zh -> seg.copy(zh = seg.zh + d.text)
    }
    return copy(segments = updated)
}
