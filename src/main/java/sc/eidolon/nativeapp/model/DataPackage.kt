/*
 * Toggles one category in an immutable selection set, keeping Photos only while Conversations is
 * selected.
 */
package sc.eidolon.nativeapp.model

/**
 * 切换一项勾选后的新集合。未选 conversations 时同时去掉 photos。
 */
fun toggleDataPackageCategory(
    selected: Set<DataPackageCategory>,
    category: DataPackageCategory,
): Set<DataPackageCategory> {
    val next = if (category in selected) selected - category else selected + category
    // Example: selecting Photos from an empty set gives an empty set, and deselecting
    // Conversations from {Conversations, Photos} also gives an empty set.
    return if (DataPackageCategory.Conversations in next) next
        else next - DataPackageCategory.Photos
}
