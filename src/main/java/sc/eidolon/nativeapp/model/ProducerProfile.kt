package sc.eidolon.nativeapp.model

/**
 * Profile facts about the producer; every field is optional.
 */
data class ProducerProfile(
    val formOfAddress: String? = null,
    val gender: String? = null,
    val timezone: String? = null,
    val birthdayMonth: Int? = null,
    val birthdayDay: Int? = null,
)
