/*
 * Adapts a StatsViewModel into a plain (String) -> Unit callback that forwards each name or handle
 * to load.
 */
package sc.eidolon.nativeapp.ui.stats

internal class StatsViewModelLoader(
    private val viewModel: StatsViewModel,
) : (String) -> Unit {
    override fun invoke(nameOrHandle: String) {
        viewModel.load(nameOrHandle)
    }
}
