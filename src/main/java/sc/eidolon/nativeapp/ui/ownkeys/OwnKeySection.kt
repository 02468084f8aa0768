package sc.eidolon.nativeapp.ui.ownkeys

/** Sections of the own API key settings. */
enum class OwnKeySection { Llm, MemoryLlm, Tts, Stt }
