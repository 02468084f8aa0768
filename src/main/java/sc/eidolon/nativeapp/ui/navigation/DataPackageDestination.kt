/*
 * Shows the data package screen and gives it a callback that pops the back stack, returning to the
 * destination that opened it; the scope and entry parameters are not read.
 */
package sc.eidolon.nativeapp.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.ui.datapackage.DataPackageScreen

internal class DataPackageDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        DataPackageScreen(container, { nav.popBackStack() })
    }
}
