/*
 * Suspends while the container's session logs out; adds no handling.
 */
package sc.eidolon.nativeapp.ui.settings

import sc.eidolon.nativeapp.AppContainer

internal suspend fun logoutSession(container: AppContainer) {
  container.session.logout()
}
