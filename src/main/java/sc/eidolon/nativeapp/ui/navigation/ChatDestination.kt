/*
 * Renders the chat screen for a back-stack entry and maps its back, settings, gifts and call
 * callbacks to calls on the NavHostController. It also builds a composable factory that turns a
 * character id into a shared-element modifier. That modifier binds the avatar to this entry's
 * AnimatedContentScope, so it can morph between destinations.
 */
package sc.eidolon.nativeapp.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.ui.chat.ChatScreen

// Inkl. Shared-Bounds-Transition (Avatar-Morphing). Der Modifikator wird als
// Lambda an ChatScreen gereicht.
@OptIn(ExperimentalSharedTransitionApi::class)
internal class ChatDestination(
  private val container: AppContainer,
  private val nav: NavHostController,
  private val sharedScope: SharedTransitionScope,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // This falls back to an empty string when the bundle or the argument is absent.
    val characterId = entry.arguments?.getString("characterId") ?: ""
    // Shared-Element-Bounds für den Charakter-Avatar (Key "avatar-$characterId").
    val sharedAvatarModifier: @Composable (String) -> androidx.compose.ui.Modifier = { cid ->
      with(sharedScope) {
        // Only elements with equal keys in both destinations are matched, so for id "7" the other
        // screen must also use "avatar-7".
        androidx.compose.ui.Modifier.sharedElement(
          rememberSharedContentState(key = "avatar-$cid"),
          animatedVisibilityScope = scope,
          boundsTransform = androidx.compose.runtime.remember {
            androidx.compose.animation.BoundsTransform { _, _ ->
              androidx.compose.animation.core.tween(
                durationMillis = 300,
                easing = androidx.compose.animation.core.FastOutSlowInEasing,
              )
            }
          },
        )
      }
    }
    ChatScreen(
      container = container,
      characterId = characterId,
      sharedAvatarModifier = sharedAvatarModifier,
      onBack = { nav.popBackStack() },
      onOpenSettings = { nav.navigate(Routes.OwnKeys) },
      onOpenGifts = { nav.navigate(Routes.gifts(it)) },
      onOpenCall = { cid, convId -> nav.navigate(Routes.call(cid, convId)) },
    )
  }
}
