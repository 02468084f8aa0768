/*
 * Renders the call screen for a back-stack entry: the character and conversation ids come from the
 * entry's arguments, and ending the call pops the back stack.
 */
package sc.eidolon.nativeapp.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.ui.call.CallScreen

internal class CallDestination(
  private val container: AppContainer,
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A missing bundle or missing argument becomes an empty string, so CallScreen always receives
    // non-null ids.
    val cid = entry.arguments?.getString("characterId") ?: ""
    val convId = entry.arguments?.getString("conversationId") ?: ""
    CallScreen(
      container = container,
      characterId = cid,
      conversationId = convId,
      onEnd = { nav.popBackStack() },
    )
  }
}
