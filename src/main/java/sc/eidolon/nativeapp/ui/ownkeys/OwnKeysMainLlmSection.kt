/*
 * Shows the main LLM key editor by passing the stored LLM keys and busy flag to LlmForm.
 */
package sc.eidolon.nativeapp.ui.ownkeys

import androidx.compose.runtime.Composable

@Composable
private fun OwnKeysMainLlmSection(
    state: OwnKeysState,
    vm: OwnKeysViewModel,
) {
    // With memory false the form saves through saveLlm, so the memory callback stays empty.
    LlmForm(
        initial = state.keys.llm,
        initialMemory = null,
        memory = false,
        busy = state.busy,
        onDismiss = vm::cancelEdit,
        onSaveLlm = vm::saveLlm,
        onSaveMemory = {},
    )
}
