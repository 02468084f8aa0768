/*
 * Converts data-package wire objects into domain models. The manifest copies its fields straight
 * across, except for the category list. The import result rebuilds each skipped entry as a
 * DataPackageSkipped.
 */
package sc.eidolon.nativeapp.data.api

import sc.eidolon.nativeapp.model.DataPackageCategory
import sc.eidolon.nativeapp.model.DataPackageImported
import sc.eidolon.nativeapp.model.DataPackageManifest
import sc.eidolon.nativeapp.model.DataPackageSkipped

fun DataPackageManifestDto.toDomain(): DataPackageManifest =
    DataPackageManifest(
        format = format,
        // Drop (don't throw on) category tokens this build doesn't know yet.
        categories = categories.mapNotNull(DataPackageCategory::fromWire),
        counts = counts,
        exportedAt = exportedAt,
    )

/**
 * Skipped entries keep their order and count, so an empty wire list gives an empty domain list.
 */
fun DataPackageImportedDto.toDomain(): DataPackageImported =
    DataPackageImported(
        conversations = conversations,
        photos = photos,
        memories = memories,
        profile = profile,
        skipped = skipped.map { DataPackageSkipped(it.characterName, it.conversations) },
    )
