/*
 * Enumerates the data package categories, each with a wire string for parsing and a display label.
 */
package sc.eidolon.nativeapp.model

/** 数据包类别；声明顺序即 [Companion.order] */
enum class DataPackageCategory(val wire: String, val label: String) {
    Conversations("conversations", "对话"),
    Photos("photos", "照片"),
    Memories("memories", "记忆"),
    Profile("profile", "制作人档案");

    companion object {
        /**
         * Follows declaration order, so reordering the entries reorders this list.
         */
        val order: List<DataPackageCategory> = entries.toList()
        /**
         * Case-sensitive exact match on wire; an unknown string returns null.
         */
        fun fromWire(value: String): DataPackageCategory? = entries.firstOrNull { it.wire == value }
    }
}
