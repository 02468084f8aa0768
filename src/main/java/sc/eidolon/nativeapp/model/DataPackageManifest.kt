package sc.eidolon.nativeapp.model

/** 数据包清单 */
data class DataPackageManifest(
    val format: Int,
    val categories: List<DataPackageCategory>,
    val counts: Map<String, Int> = emptyMap(),
    val exportedAt: String? = null,
)
