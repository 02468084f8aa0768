/*
 * Renders the settings screen for the account passed in, mapping each of its entry callbacks to a
 * navigate call for the matching route.
 */
package sc.eidolon.nativeapp.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.model.Account
import sc.eidolon.nativeapp.ui.settings.SettingsScreen

internal class SettingsDestination(
  private val container: AppContainer,
  private val account: Account,
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
    // Each callback calls navigate without options, so it pushes a new entry onto the back stack,
    // and repeated taps stack duplicate entries.
    SettingsScreen(
      container = container,
      account = account,
      onOpenProfile = { nav.navigate(Routes.Profile) },
      onOpenOwnKeys = { nav.navigate(Routes.OwnKeys) },
      onOpenMemories = { nav.navigate(Routes.Memories) },
      onOpenStats = { nav.navigate(Routes.Stats) },
      onOpenDataPackage = { nav.navigate(Routes.DataPackage) },
    )
  }
}
