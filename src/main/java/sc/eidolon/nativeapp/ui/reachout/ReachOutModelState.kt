/*
 * Immutable screen snapshot holding loading and busy flags, the fetched model info, edit mode, and
 * error or notice text.
 */
package sc.eidolon.nativeapp.ui.reachout

import sc.eidolon.nativeapp.model.ReachOutModel

data class ReachOutModelState(
    val loading: Boolean = true,
    val info: ReachOutModel? = null,
    val editing: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
)
