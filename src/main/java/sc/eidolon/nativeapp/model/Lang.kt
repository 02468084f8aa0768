package sc.eidolon.nativeapp.model

/** 语言。 */
enum class Lang { Ja, Zh }
