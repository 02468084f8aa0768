/*
 * Suspends while the container's session logs out everywhere; adds no handling.
 */
package sc.eidolon.nativeapp.ui.settings

import sc.eidolon.nativeapp.AppContainer

internal suspend fun logoutEverywhere(container: AppContainer) {
  container.session.logoutEverywhere()
}
