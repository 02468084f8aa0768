package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

/** День рождения (месяц/день). */
@Serializable
data class BirthdayDto(val month: Int, val day: Int)
