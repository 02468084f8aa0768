/*
 * Immutable snapshot for the conversation list screen: fetched characters, latest conversations
 * keyed by string, arranged rows, search query and an error message.
 */
package sc.eidolon.nativeapp.ui.conversations

import sc.eidolon.nativeapp.model.Character
import sc.eidolon.nativeapp.model.ConversationRow
import sc.eidolon.nativeapp.model.LatestConversation

data class ConversationListState(
    val loading: Boolean = true,
    val characters: List<Character> = emptyList(),
    val latest: Map<String, LatestConversation> = emptyMap(),
    val rows: List<ConversationRow> = emptyList(),
    val query: String = "",
    val error: String? = null,
)
