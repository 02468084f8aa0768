/*
 * Shows the stats screen with two callbacks: the first pops the back stack, the second calls
 * navigateToRoot with the conversations route; the scope and entry parameters are unused.
 */
package sc.eidolon.nativeapp.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.ui.stats.StatsScreen

internal class StatsDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        StatsScreen(
            container,
            { nav.popBackStack() },
            { navigateToRoot(nav, Routes.Conversations) },
        )
    }
}
