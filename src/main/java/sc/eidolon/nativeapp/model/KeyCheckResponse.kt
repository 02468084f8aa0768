package sc.eidolon.nativeapp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 校验响应；字段可能为空。 */
@Serializable
data class KeyCheckResponse(
    @SerialName("base_url") val baseUrl: String? = null,
    val model: String? = null,
)
