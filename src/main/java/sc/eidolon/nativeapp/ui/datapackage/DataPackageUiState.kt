/*
 * Immutable snapshot of the data package screen: which categories are selected for export and
 * import, which operation is running, what was read from the picked file, and the notice or error
 * text to show.
 */
package sc.eidolon.nativeapp.ui.datapackage

import sc.eidolon.nativeapp.model.DataPackageCategory
import sc.eidolon.nativeapp.model.DataPackageImported
import sc.eidolon.nativeapp.model.DataPackageManifest

data class DataPackageUiState(
    val exportCategories: Set<DataPackageCategory> = DataPackageCategory.entries.toSet(),
    val importCategories: Set<DataPackageCategory> = emptySet(),
    val exporting: Boolean = false,
    val importing: Boolean = false,
    val reading: Boolean = false,
    val pickedName: String? = null,
    val manifest: DataPackageManifest? = null,
    val imported: DataPackageImported? = null,
    val notice: String? = null,
    val error: String? = null,
)
