/*
 * Shows the memory LLM key editor by passing the stored memory keys and busy flag to LlmForm.
 */
package sc.eidolon.nativeapp.ui.ownkeys

import androidx.compose.runtime.Composable

@Composable
private fun OwnKeysMemoryLlmSection(
    state: OwnKeysState,
    vm: OwnKeysViewModel,
) {
    // With memory true the form saves through saveMemoryLlm, so the LLM callback stays empty.
    LlmForm(
        initial = null,
        initialMemory = state.keys.memoryLlm,
        memory = true,
        busy = state.busy,
        onDismiss = vm::cancelEdit,
        onSaveLlm = {},
        onSaveMemory = vm::saveMemoryLlm,
    )
}
