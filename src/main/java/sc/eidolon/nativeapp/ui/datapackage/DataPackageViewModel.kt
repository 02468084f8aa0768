package sc.eidolon.nativeapp.ui.datapackage

import java.time.Instant
import java.time.ZoneId

import sc.eidolon.nativeapp.data.api.ApiError
import sc.eidolon.nativeapp.model.untilText

private const val FORMAT = 2
private const val MAX_MANIFEST_BYTES = 64 * 1024
private const val MAX_PACKAGE_BYTES = 200L * 1024 * 1024

internal fun packageError(error: Exception): String {
    val ae = error as? ApiError
    return when {
        ae?.code == "too_large" || ae?.status == 413 -> "数据包太大了（最大 200 MB），可以不带照片重新导出。"
        ae?.code == "too_new" -> "这个数据包来自更新的版本，请先升级部署。"
        ae?.code == "busy" -> "已经有一个数据包在导入或导出，请稍后再试。"
        ae?.code == "used_up" -> {
            // Reset time is shown only when the server sent retryAt; otherwise the clause is
            // omitted.
            val until = ae.retryAt?.let { untilText(it, Instant.now(), ZoneId.systemDefault()) }
            "今天的导入次数已经用完了（每天 3 次）${until?.let { "，$it 后恢复" } ?: ""}。"
        }
        ae?.code == "broken" -> "这不是一个能用的数据包。"
        // Local failures cover only too_large, too_new and any other code, which falls back to the
        // broken-package message.
        error is DataPackageFailure -> when (error.code) {
            "too_large" -> "数据包太大了（最大 200 MB）。"
            "too_new" -> "这个数据包来自更新的版本，请先升级部署。"
            else -> "这不是一个能用的数据包。"
        }
        else -> ae?.message ?: error.message ?: "操作失败"
    }
}
