package sc.eidolon.nativeapp.model

/** 导入时被跳过的条目 */
data class DataPackageSkipped(
    val characterName: String? = null,
    val conversations: Int = 0,
)
