/*
 * Renders the gifts screen for a back-stack entry, passing the optional recipient from the "to"
 * argument and leading back to the conversations root or forward into a chat.
 */
package sc.eidolon.nativeapp.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.ui.gifts.GiftsScreen

internal class GiftsDestination(
  private val container: AppContainer,
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // This stays null when the argument is missing, so GiftsScreen receives a nullable character
    // id.
    val to = entry.arguments?.getString("to")
    GiftsScreen(
      container = container,
      characterId = to,
      // Zurück immer zur Conversations-Liste.
      onBack = { navigateToRoot(nav, Routes.Conversations) },
      onGoToChat = { cid -> nav.navigate(Routes.chat(cid)) },
    )
  }
}
