/*
 * Wraps the current tab and the NavHostController so the bottom NavigationBar body can be emitted
 * as an extension on AnimatedVisibilityScope, which means only from inside an animated show or
 * hide block.
 */
package sc.eidolon.nativeapp.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * Inhalt der ein-/ausblendbaren unteren Navigationsleiste innerhalb einer [AnimatedVisibilityScope].
 */
internal class MainScaffoldNavigationBarContent(
  private val currentTab: String?,
  private val nav: NavHostController,
) {
  @Composable
  fun AnimatedVisibilityScope.content() {
    NavigationBar {
      MainScaffoldNavigationBarItems(currentTab = currentTab, nav = nav)
    }
  }
}
