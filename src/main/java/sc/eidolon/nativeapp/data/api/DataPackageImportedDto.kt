/*
 * Holds the counts from a data-package import; absent fields decode as zero, false or an empty
 * list.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DataPackageImportedDto(
    val conversations: Int = 0,
    val photos: Int = 0,
    val memories: Int = 0,
    val profile: Boolean = false,
    val skipped: List<DataPackageSkippedDto> = emptyList(),
)
