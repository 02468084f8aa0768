/*
 * Click callback that marks its character as selected by writing the character's id into shared
 * selectedState.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.runtime.MutableState
import sc.eidolon.nativeapp.model.Character

private class GivePanelSelectAction(
    private val character: Character,
    private val selectedState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedState.value = character.id
    }
}
