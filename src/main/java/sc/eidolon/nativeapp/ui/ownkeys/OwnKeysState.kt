/*
 * Immutable snapshot of the own-keys screen, starting in loading with an empty OwnKeysRequest, no
 * editing section and no exemption.
 */
package sc.eidolon.nativeapp.ui.ownkeys

import sc.eidolon.nativeapp.data.api.ExemptionDto
import sc.eidolon.nativeapp.model.OwnKeysRequest

data class OwnKeysState(
    val loading: Boolean = true,
    val keys: OwnKeysRequest = OwnKeysRequest(),
    val editing: OwnKeySection? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val exemption: ExemptionDto? = null,
)
