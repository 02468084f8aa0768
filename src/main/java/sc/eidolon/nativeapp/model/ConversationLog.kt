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
