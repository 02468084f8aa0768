/*
 * Shows the STT key editor, seeding SttForm with the stored keys and sending dismiss and save to
 * the view model.
 */
package sc.eidolon.nativeapp.ui.ownkeys

import androidx.compose.runtime.Composable

@Composable
private fun OwnKeysSttSection(
    state: OwnKeysState,
    vm: OwnKeysViewModel,
) {
    SttForm(
        initial = state.keys.stt,
        busy = state.busy,
        onDismiss = vm::cancelEdit,
        onSave = vm::saveStt,
    )
}
