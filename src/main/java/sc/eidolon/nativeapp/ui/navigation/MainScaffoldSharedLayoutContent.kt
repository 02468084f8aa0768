/*
 * Builds the app's main navigation graph inside a shared-transition scope, with Conversations as
 * the start destination. Each route is mapped to a content function that receives the app
 * container and nav controller, and each route can override the host's default fades. The
 * screen-size and tab animations come from offset lambdas and tabEnter/tabExit, which take the
 * source and destination routes. Only the Conversations and Chat screens receive the shared scope,
 * so shared-element transitions can only link those two.
 */
package sc.eidolon.nativeapp.ui.navigation

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.model.Account

/**
 * The NavHost content of [MainScaffold], run inside a SharedTransitionLayout.
 * The [SharedTransitionScope] receiver is handed to the screens that use
 * shared-element transitions.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun SharedTransitionScope.MainScaffoldSharedLayoutContent(
    nav: NavHostController,
    padding: PaddingValues,
    container: AppContainer,
    account: Account,
) {
    // Inside the NavHost builder and the composable content lambdas, `this` refers to other
    // receivers, so the SharedTransitionScope is captured here to pass it down explicitly.
    val sharedScope = this
    // Scaffold padding is applied and then consumed before imePadding, so the IME padding adds
    // only the keyboard height beyond what the scaffold already reserved rather than counting the
    // bottom bar twice. Forward navigation fades in 180 ms and pops fade in 300 ms unless a route
    // overrides them.
    NavHost(
        navController = nav,
        startDestination = Routes.Conversations,
        modifier = Modifier
            .padding(padding)
            .consumeWindowInsets(padding)
            // lifts the scaffold content above the keyboard so the IME
            // doesn't overlay the bottom of the screen.
            .imePadding(),
        // default cross-fade between destinations; per-route overrides below.
        enterTransition = { fadeIn(tween(180)) },
        exitTransition = { fadeOut(tween(180)) },
        popEnterTransition = { fadeIn(tween(300)) },
        popExitTransition = { fadeOut(tween(300)) },
    ) {
        // This route is the start destination, so it is the screen restored when the back stack
        // returns to the root.
        composable(
            Routes.Conversations,
            // directional tab animations, keyed to the source and
            // destination routes.
            enterTransition = { tabEnter(initialState.destination.route, targetState.destination.route) },
            exitTransition = { tabExit(initialState.destination.route, targetState.destination.route) },
            popEnterTransition = {
                // popping back from chat slides the list in from the left;
                // any other pop uses the directional tab enter.
                if (initialState.destination.route == Routes.Chat) {
                    // The list starts a third of its width off the left edge; on a 1080 px wide
                    // screen it begins at -360 px and slides to 0 over 300 ms while fading in.
                    slideInHorizontally(
                        initialOffsetX = { fullWidth -> -fullWidth / 3 },
                        animationSpec = tween(300, easing = FastOutSlowInEasing),
                    ) + fadeIn(tween(300))
                } else {
                    // tabEnter gets the same source and destination routes as the forward enter,
                    // so returning from tabs other than Chat animates like a tab switch.
                    tabEnter(initialState.destination.route, targetState.destination.route)
                }
            },
            popExitTransition = { fadeOut(tween(180)) },
        ) {
            // Gets the shared scope so list items can take part in shared-element transitions with
            // the chat screen.
            conversationsContent(container, nav, sharedScope)
        }
        // Forward navigation slides Chat in from a fifth of its width on the right (216 px on a
        // 1080 px screen), and leaving it forward slides it the same distance to the left. Popping
        // to or from Chat uses plain 300 ms fades.
        composable(
            Routes.Chat,
            enterTransition = {
                slideInHorizontally(
                    initialOffsetX = { fullWidth -> fullWidth / 5 },
                    animationSpec = tween(300, easing = FastOutSlowInEasing),
                ) + fadeIn(tween(300))
            },
            exitTransition = {
                slideOutHorizontally(
                    targetOffsetX = { fullWidth -> -fullWidth / 5 },
                    animationSpec = tween(300, easing = FastOutSlowInEasing),
                ) + fadeOut(tween(300))
            },
            popEnterTransition = { fadeIn(tween(300)) },
            popExitTransition = { fadeOut(tween(300)) },
        ) {
            chatContent(container, nav, sharedScope)
        }
        // Call uses a 300 ms cross-fade in every direction, with no slide.
        composable(
            Routes.Call,
            enterTransition = { fadeIn(tween(300)) },
            exitTransition = { fadeOut(tween(300)) },
            popEnterTransition = { fadeIn(tween(300)) },
            popExitTransition = { fadeOut(tween(300)) },
        ) {
            // No shared scope is passed, so the call screen has no shared-element links.
            callContent(container, nav)
        }
        // Because "to" is nullable with a null default, both the bare "gifts" route and
        // "gifts?to=<id>" from Routes.gifts match this destination.
        composable(
            Routes.GiftsPattern,
            arguments = listOf(
                navArgument("to") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
            // directional tab enter/exit, keyed to the source and
            // destination routes.
            enterTransition = { tabEnter(initialState.destination.route, targetState.destination.route) },
            exitTransition = { tabExit(initialState.destination.route, targetState.destination.route) },
            popEnterTransition = { fadeIn(tween(300)) },
            popExitTransition = { fadeOut(tween(180)) },
        ) {
            giftsContent(container, nav)
        }
        composable(
            Routes.Settings,
            enterTransition = { tabEnter(initialState.destination.route, targetState.destination.route) },
            exitTransition = { tabExit(initialState.destination.route, targetState.destination.route) },
            popEnterTransition = { fadeIn(tween(300)) },
            popExitTransition = { fadeOut(tween(180)) },
        ) {
            // Settings is the only screen here that also receives the signed-in account.
            settingsContent(container, account, nav)
        }
        // Settings sub-panes use the NavHost's default fades.
        composable(Routes.Profile) { profileContent(container, nav) }
        // These routes share the "settings/" prefix but are separate top-level destinations in the
        // same graph, not a nested graph.
        composable(Routes.OwnKeys) { ownKeysContent(container, nav) }
        composable(Routes.Memories) { memoriesContent(container, nav) }
        composable(Routes.Stats) { statsContent(container, nav) }
        composable(Routes.DataPackage) { dataPackageContent(container, nav) }
    }
}
