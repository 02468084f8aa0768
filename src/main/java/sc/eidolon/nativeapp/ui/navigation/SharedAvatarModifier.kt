/*
 * Builds an avatar shared-element modifier from a shared transition scope and the calling
 * destination's animated content scope.
 */
package sc.eidolon.nativeapp.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Shared-element avatar modifier, keyed by character id, so the avatar's bounds
// animate between destinations that use the same id.

@OptIn(androidx.compose.animation.ExperimentalSharedTransitionApi::class)
internal class SharedAvatarModifier(
    private val scope: SharedTransitionScope,
    private val visibility: AnimatedContentScope,
) {
    @Composable
    operator fun invoke(id: String): Modifier = with(scope) {
        // The key is the id prefixed with "avatar-", so a match needs the exact same id string on
        // both sides; id "42" gives "avatar-42".
        val state = rememberSharedContentState(key = "avatar-$id")
        // Every bounds change uses a 300 ms tween with no delay and fast-out-slow-in easing,
        // whatever the start and end bounds; remember keeps one instance across recompositions.
        val transform = remember { BoundsTransform { _, _ -> tween(300, 0, FastOutSlowInEasing) } }
        Modifier.sharedElement(
            state = state,
            animatedVisibilityScope = visibility,
            boundsTransform = transform,
        )
    }
}
