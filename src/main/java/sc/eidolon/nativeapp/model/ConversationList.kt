package sc.eidolon.nativeapp.model

import java.time.Instant

/**
 * The "conversations" view: every character matching the search (in
 * catalogue order), each paired with its latest conversation, if any.
 * Sorts most-recently-talked-first, stable among equal rows.
 */
object ConversationList {

    /**
     * @param characters the characters in catalogue order
     * @param latest each character's latest conversation, keyed by character id
     */
    fun arrange(
        characters: List<Character>,
        latest: Map<String, LatestConversation>,
        query: String = ""
    ): List<ConversationRow> {
        // Rows carry their catalogue index so the final sort can fall back to it;
        // mapIndexedNotNull keeps the original index even after filtered rows are dropped.
        val rows = characters.mapIndexedNotNull { index, character ->
            // Search narrows the rows; the catalogue index is kept for ordering.
            if (!CharacterSearch.matches(query, character)) return@mapIndexedNotNull null
            // A character with no entry in latest still gets a row, with no preview, no time and
            // hasConversation false.
            val conversation = latest[character.id]
            IndexedRow(
                index,
                ConversationRow(
                    character = character,
                    latest = conversation,
                    preview = previewOf(conversation),
                    at = conversation?.lastMessage?.at,
                    displayAt = conversation?.lastMessage?.at ?: conversation?.createdAt,
                    unseen = conversation?.unseenReachOut == true,
                    hasConversation = conversation != null
                )
            )
        }
        // Most-recently-talked-first; rows without a last message sort
        // after the others, in catalogue order among themselves.
        return rows.sortedWith(
            compareBy<IndexedRow> { it.row.at == null }
                .thenByDescending { it.row.at ?: Instant.MIN }
                .thenBy { it.index }
        ).map { it.row }
    }

    /**
     * Pairs a row with its catalogue position; used only to break ties in the sort.
     */
    private data class IndexedRow(val index: Int, val row: ConversationRow)

    /**
     * An event takes precedence over role, so an event message with role "user" still previews as
     * Event.
     */
    fun previewOf(conversation: LatestConversation?): Preview {
        val last = conversation?.lastMessage ?: return Preview.None
        return when {
            last.eventKind != null -> Preview.Event(last.eventKind, last.giftName)
            last.role == "user" -> Preview.You(last.text.orEmpty())
            // Her text prefers a non-blank zh, falling back to ja.
            else -> Preview.Her(
                text = last.zh?.takeIf { it.isNotBlank() } ?: last.ja.orEmpty(),
                photo = last.photo,
                reachOut = last.reachOut
            )
        }
    }
}
