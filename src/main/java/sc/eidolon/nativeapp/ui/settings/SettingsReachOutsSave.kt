/*
 * Saves the reach-outs toggle through the session, then updates the Compose states the caller owns
 * once the result returns.
 */
package sc.eidolon.nativeapp.ui.settings

import androidx.compose.runtime.MutableState
import sc.eidolon.nativeapp.AppContainer

/** 保存 reachOuts：失败时回滚为 previous 并记错。 */
internal suspend fun saveReachOuts(
  container: AppContainer,
  on: Boolean,
  previous: Boolean?,
  reachOuts: MutableState<Boolean?>,
  reachOutsError: MutableState<String?>,
  reachOutsSaving: MutableState<Boolean>,
) {
  val result = container.session.setReachOuts(on)
  if (result.isFailure) {
    reachOuts.value = previous
    reachOutsError.value = result.exceptionOrNull()?.message ?: "没能保存"
  }
  // Runs on success and on failure, so the saving flag is always cleared; a success leaves the
  // toggle and error states unchanged.
  reachOutsSaving.value = false
}
