/*
 * Keeps userAtBottom in step with nearBottom. While enabled, changes are collected through a
 * snapshot flow; otherwise one read is made after the next frame.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos

internal suspend fun syncUserAtBottom(
    nearBottom: State<Boolean>,
    userAtBottom: MutableState<Boolean>,
    enabled: Boolean,
) {
    // When enabled, collect suspends until the calling coroutine is cancelled, and snapshotFlow
    // skips repeated equal values.
    if (enabled) snapshotFlow { readNearBottom(nearBottom) }.collect(userAtBottomCollector(userAtBottom))
    else {
        // Wait for the next frame, then copy the current value once.
        withFrameNanos { }
        writeUserAtBottom(userAtBottom, readNearBottom(nearBottom))
    }
}
