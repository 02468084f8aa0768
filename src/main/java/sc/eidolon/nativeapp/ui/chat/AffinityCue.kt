package sc.eidolon.nativeapp.ui.chat

import sc.eidolon.nativeapp.model.AffinityChange

/**
 * 好感度提示的一次触发——[change] 是变化量，[id] 默认取 System.nanoTime()，
 * 使相同的 [change] 也能区分为不同的触发。
 */
data class AffinityCue(val change: AffinityChange, val id: Long = System.nanoTime())
