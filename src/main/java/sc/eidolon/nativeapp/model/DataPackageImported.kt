package sc.eidolon.nativeapp.model

/** 导入结果摘要 */
data class DataPackageImported(
    val conversations: Int,
    val photos: Int,
    val memories: Int,
    val profile: Boolean,
    val skipped: List<DataPackageSkipped> = emptyList(),
)
