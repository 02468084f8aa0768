/*
 * Shows the TTS key editor, seeding TtsForm with the stored keys and sending dismiss and save to
 * the view model.
 */
package sc.eidolon.nativeapp.ui.ownkeys

import androidx.compose.runtime.Composable

@Composable
private fun OwnKeysTtsSection(
    state: OwnKeysState,
    vm: OwnKeysViewModel,
) {
    TtsForm(
        initial = state.keys.tts,
        busy = state.busy,
        onDismiss = vm::cancelEdit,
        onSave = vm::saveTts,
    )
}
