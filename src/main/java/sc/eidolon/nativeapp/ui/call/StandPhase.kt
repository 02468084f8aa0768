/*
 * Three states a stand can be in: loading, ready, or failed.
 */
package sc.eidolon.nativeapp.ui.call

enum class StandPhase { Loading, Ready, Failed }
