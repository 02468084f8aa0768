/*
 * Each method forwards one call to EidolonApi with its arguments unchanged and returns the result
 * as is. The class holds no state, so it imposes no order of calls.
 */
package sc.eidolon.nativeapp.data.repo

import kotlinx.coroutines.flow.Flow
import sc.eidolon.nativeapp.data.api.EidolonApi
import sc.eidolon.nativeapp.model.Conversation
import sc.eidolon.nativeapp.model.LatestConversation
import sc.eidolon.nativeapp.model.OwnKeysRequest
import sc.eidolon.nativeapp.model.Recorded
import sc.eidolon.nativeapp.model.TurnEvent

/**
 * Conversations and the turn stream. [turn] passes straight through to [EidolonApi].
 */
class ConversationRepository(private val api: EidolonApi) {

    suspend fun latest(): List<LatestConversation> = api.latestConversations()

    suspend fun forCharacter(characterId: String): List<Conversation> =
        api.conversations(characterId)

    /**
     * Nothing here caches results, so lists already fetched from latest or forCharacter are not
     * updated by this call or by delete.
     */
    suspend fun create(characterId: String): Conversation =
        api.createConversation(characterId)

    suspend fun delete(conversationId: String) {
        api.deleteConversation(conversationId)
    }

    suspend fun messages(conversationId: String): List<Recorded> = api.messages(conversationId)

    /** Calls [EidolonApi.turn]. */
    fun turn(conversationId: String, text: String, ownKeys: OwnKeysRequest?): Flow<TurnEvent> =
        api.turn(conversationId, text, ownKeys)
}
