/*
 * Suspends while the container's session deletes the account; adds no handling.
 */
package sc.eidolon.nativeapp.ui.settings

import sc.eidolon.nativeapp.AppContainer

internal suspend fun deleteAccount(container: AppContainer) {
  container.session.deleteAccount()
}
