package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 登录方式列表、是否允许开发者登录及联系方式。 */
@Serializable
data class AuthProvidersDto(
    val providers: List<String> = emptyList(),
    @SerialName("dev_login") val devLogin: Boolean = false,
    /** 联系方式，可为 null。 */
    val contact: String? = null,
)
