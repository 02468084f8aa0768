/*
 * Renders the conversation list for a navigation entry and connects it to shared avatar
 * transitions and to chat navigation; the transition scope is fixed at construction, while the
 * animated content scope comes with each call.
 */
package sc.eidolon.nativeapp.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.ui.conversations.ConversationListScreen

internal class ConversationListDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
    private val sharedScope: SharedTransitionScope,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Opening a character pushes that character's chat route onto the back stack.
        ConversationListScreen(
            container = container,
            avatarModifier = { id -> SharedAvatarModifier(sharedScope, scope)(id) },
            onOpenCharacter = { characterId -> nav.navigate(Routes.chat(characterId)) },
        )
    }
}
