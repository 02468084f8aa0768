/*
 * StatsShare builds the share from the stats and the state's character map; the flag it clears is
 * the one ShareIconContent reads.
 */
package sc.eidolon.nativeapp.ui.stats

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import sc.eidolon.nativeapp.model.Stats

// 经 StatsShare 分享统计；失败时提示，结束后清除分享中状态。
@Suppress("ktlint:standard:function-naming")
internal suspend fun shareStats(
    context: Context,
    stats: Stats,
    state: StatsState,
    sharing: MutableState<Boolean>,
) {
    StatsShare.share(context, stats, state.characters).onFailure {
        Toast.makeText(context, "分享图没能生成", Toast.LENGTH_SHORT).show()
    }
    // Runs once share returns, whether it failed or not.
    sharing.value = false
}
