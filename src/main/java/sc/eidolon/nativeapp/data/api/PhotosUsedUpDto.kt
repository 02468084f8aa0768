package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body reporting that photos are used up; [retryAt] tells when sending
 * may be tried again.
 */
@Serializable
data class PhotosUsedUpDto(
    @SerialName("retry_at") val retryAt: String,
)
