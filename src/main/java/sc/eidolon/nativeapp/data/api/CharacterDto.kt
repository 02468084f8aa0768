package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Character record as sent by the server.
 *
 * `id`, `name` and `color` are required. `intro` defaults to an empty
 * string, and every other field is optional and defaults to null when
 * the key is missing from the payload.
 */
@Serializable
data class CharacterDto(
    val id: String,
    val name: String,
    val intro: String = "",
    val color: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("background_url") val backgroundUrl: String? = null,
    @SerialName("call_opener") val callOpener: ScriptedLineDto? = null,
    val greeting: ScriptedLineDto? = null,
    val stand: StandDto? = null,
    /** Chinese display name. */
    @SerialName("name_zh") val nameZh: String? = null,
    /** Kana name. */
    @SerialName("name_kana") val nameKana: String? = null,
    /** Romaji name. */
    @SerialName("name_romaji") val nameRomaji: String? = null,
    val unit: String? = null,
    @SerialName("unit_reading") val unitReading: String? = null,
    @SerialName("unit_order") val unitOrder: Int? = null,
    @SerialName("idol_id") val idolId: Int? = null,
)
