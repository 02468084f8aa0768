/*
 * Suspends until controller.hangUp() returns and adds no steps of its own.
 */
package sc.eidolon.nativeapp.ui.call

internal suspend fun hangUpCall(controller: CallController) {
    controller.hangUp()
}
