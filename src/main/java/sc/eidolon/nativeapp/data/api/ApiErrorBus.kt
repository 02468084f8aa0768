package sc.eidolon.nativeapp.data.api

/**
 * 全局 API 错误通道：把上报的 [ApiError] 分发给当前的 [listener]。
 */
class ApiErrorBus {
    /**
     * Volatile so a listener set on one thread is seen by reports from others.
     */
    @Volatile
    var listener: ((ApiError) -> Unit)? = null

    /** 上报一条 [error]；无监听者时忽略。 */
    fun report(error: ApiError) {
        listener?.invoke(error)
    }
}
