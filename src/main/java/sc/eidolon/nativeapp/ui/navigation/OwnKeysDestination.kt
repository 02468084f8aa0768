/*
 * Hosts the own-keys screen, handing it the app container and a back action that pops the
 * navigation stack; the scope and entry arguments go unused.
 */
package sc.eidolon.nativeapp.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.ui.ownkeys.OwnKeysScreen

internal class OwnKeysDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        OwnKeysScreen(container, { nav.popBackStack() })
    }
}
