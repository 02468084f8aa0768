package sc.eidolon.nativeapp.model

/**
 * A character: id, name, intro, colour and avatar, plus optional localized
 * names, unit info, background, call opener, greeting and stand.
 */
data class Character(
    val id: String,
    val name: String,
    val intro: String,
    val color: String,
    val avatarUrl: String?,
    val nameZh: String? = null,
    val nameKana: String? = null,
    val nameRomaji: String? = null,
    val unit: String? = null,
    val unitReading: String? = null,
    val unitOrder: Int? = null,
    val idolId: Int? = null,
    val backgroundUrl: String? = null,
    val callOpenerJa: String? = null,
    val callOpenerZh: String? = null,
    val callOpenerAudioUrl: String? = null,
    val greetingJa: String? = null,
    val greetingZh: String? = null,
    val greetingAudioUrl: String? = null,
    val stand: Stand? = null
)
