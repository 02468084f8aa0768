@file:JvmName("ConversationLogKt")

package sc.eidolon.nativeapp.model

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
