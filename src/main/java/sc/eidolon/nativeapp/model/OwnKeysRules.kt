/*
 * Checks, masks, summarizes, narrows and serializes a user's own service credentials held in an
 * OwnKeysRequest, which covers the LLM, background model, TTS, STT and image services. Each
 * validator returns the first error message it finds, or null when the input passes. validate
 * chains the per-service validators in a fixed order. turnOnly and callOnly reduce a request to
 * the services one context uses, and return null when none of them remain. encode and decode
 * round-trip the request through eidolonJson.
 */
package sc.eidolon.nativeapp.model

import java.net.URI
import sc.eidolon.nativeapp.core.eidolonJson

object OwnKeysRules {
    val LLM_PROTOCOLS = setOf("chat-completions", "responses", "anthropic")
    val REASONING_EFFORTS = setOf("none", "minimal", "low", "medium", "high", "xhigh", "max")
    val TTS_MODELS = setOf("s2.1-pro-free", "s2.1-pro", "drama-3", "s2-pro", "s1")
    val STT_PROVIDERS = setOf("soniox", "bailian")
    val STT_REGIONS = setOf("beijing", "singapore")
    val IMAGE_FORMATS = setOf("novelai", "openai")
    val FORBIDDEN_EXTRA_BODY = setOf(
        "model",
        "stream",
        "stream_options",
        "messages",
        "input",
        "instructions",
        "system",
        "tools",
        "tool_choice",
    )

    /**
     * takeLast returns the whole string when it has fewer than 4 characters, so masked("abc")
     * gives "****abc".
     */
    fun last4(apiKey: String): String = apiKey.takeLast(4)

    fun masked(apiKey: String): String = "****${last4(apiKey)}"

    fun filledServices(keys: OwnKeysRequest): List<String> = buildList {
        if (keys.llm != null) add("LLM")
        if (keys.memoryLlm != null) add("后台模型")
        if (keys.tts != null) add("TTS")
        if (keys.stt != null) add("STT")
        if (keys.image != null) add("生图")
    }

    /**
     * A null request and a request with no service filled both give the deployer-service message.
     */
    fun summary(keys: OwnKeysRequest?): String {
        val services = keys?.let(::filledServices).orEmpty()
        return if (services.isEmpty()) "全部用部署者的服务" else "已填 ${services.joinToString("、")}"
    }

    /**
     * TTS and STT are dropped here. memoryLlm survives only alongside llm, so a request holding
     * only memoryLlm and tts returns null.
     */
    fun turnOnly(keys: OwnKeysRequest?): OwnKeysRequest? {
        if (keys == null) return null
        val llm = keys.llm
        val memoryLlm = keys.memoryLlm?.takeIf { llm != null }
        if (llm == null && keys.image == null) return null
        return OwnKeysRequest(llm = llm, memoryLlm = memoryLlm, image = keys.image)
    }

    /**
     * image and memoryLlm are dropped, and the result is null unless llm, tts or stt is set.
     */
    fun callOnly(keys: OwnKeysRequest?): OwnKeysRequest? {
        if (keys == null) return null
        val value = OwnKeysRequest(llm = keys.llm, tts = keys.tts, stt = keys.stt)
        return value.takeIf { callServices(it).isNotEmpty() }
    }

    fun callServices(keys: OwnKeysRequest?): List<String> = buildList {
        if (keys?.llm != null) add("llm")
        if (keys?.tts != null) add("tts")
        if (keys?.stt != null) add("stt")
    }

    /**
     * memoryLlm is cleared together with llm, because validate rejects a memoryLlm that has no
     * llm.
     */
    fun deleteLlm(keys: OwnKeysRequest): OwnKeysRequest = keys.copy(llm = null, memoryLlm = null)

    fun encode(keys: OwnKeysRequest): String = eidolonJson.encodeToString(OwnKeysRequest.serializer(), keys)

    fun decode(value: String?): OwnKeysRequest? {
        if (value.isNullOrBlank()) return null
        // A parse failure is swallowed and reported as null, the same result as a missing value.
        return runCatching { eidolonJson.decodeFromString(OwnKeysRequest.serializer(), value) }.getOrNull()
    }

    /**
     * Only the trimmed form is checked, and the caller receives a message, not the trimmed string.
     */
    fun validateBaseUrl(value: String): String? {
        val trimmed = value.trim()
        if (trimmed.length !in 1..500) return "接口地址长度不对"
        return runCatching {
            // The URI constructor throws on malformed syntax, and getOrElse maps that to the same
            // message as a missing scheme or host.
            val uri = URI(trimmed)
            val ok = uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank()
            if (ok) null else "接口地址要像 https://api.example.com/v1 这样"
        }.getOrElse { "接口地址要像 https://api.example.com/v1 这样" }
    }

    fun validateApiKey(value: String): String? {
        // Length is measured on the untrimmed value, and the 0x21..0x7e range excludes spaces and
        // control characters. When both checks fail, the length message wins.
        if (value.length !in 8..500 || !value.all { it.code in 0x21..0x7e }) {
            return if (value.length !in 8..500) "密钥长度不对" else "密钥只能包含可见 ASCII 字符"
        }
        return null
    }

    /**
     * isBlank also rejects whitespace-only names.
     */
    fun validateModel(value: String): String? = if (value.isBlank() || value.length > 200) "模型名不能为空，最多 200 字" else null

    /**
     * A null effort means the effort is unset, and it passes.
     */
    fun validateEffort(protocol: String, effort: String?): String? {
        if (effort == null) return null
        if (effort !in REASONING_EFFORTS) return "思考强度不对"
        if (protocol == "anthropic" && effort == "minimal") return "Anthropic 接口没有 minimal"
        return null
    }

    fun validateLlm(request: OwnLlmRequest): String? {
        validateBaseUrl(request.baseUrl)?.let { return it }
        validateApiKey(request.apiKey)?.let { return it }
        validateModel(request.model)?.let { return it }
        // The protocol is checked before either effort, so the anthropic minimal rule only ever
        // sees a known protocol.
        if (request.protocol !in LLM_PROTOCOLS) return "接口类型不对"
        validateEffort(request.protocol, request.reasoningEffort)?.let { return it }
        validateEffort(request.protocol, request.callReasoningEffort)?.let { return it }
        // If several keys are forbidden, the message names whichever one the map yields first.
        return request.extraBody?.keys?.firstOrNull { it in FORBIDDEN_EXTRA_BODY }?.let { "额外参数不能包含 $it" }
    }

    fun validateMemoryLlm(request: OwnMemoryLlmRequest): String? {
        validateBaseUrl(request.baseUrl)?.let { return it }
        validateApiKey(request.apiKey)?.let { return it }
        validateModel(request.model)?.let { return it }
        if (request.protocol !in LLM_PROTOCOLS) return "接口类型不对"
        validateEffort(request.protocol, request.reasoningEffort)?.let { return it }
        return request.extraBody?.keys?.firstOrNull { it in FORBIDDEN_EXTRA_BODY }?.let { "额外参数不能包含 $it" }
    }

    fun validateTts(request: OwnTtsRequest): String? {
        validateApiKey(request.apiKey)?.let { return it }
        // A null model passes, and only a non-null model outside TTS_MODELS fails.
        return request.model?.takeIf { it !in TTS_MODELS }?.let { "语音合成模型不对" }
    }

    fun validateStt(request: OwnSttRequest): String? {
        validateApiKey(request.apiKey)?.let { return it }
        if (request.provider !in STT_PROVIDERS) return "语音识别服务不对"
        // region is optional, and only an unknown non-null region fails.
        return request.region?.takeIf { it !in STT_REGIONS }?.let { "语音识别地域不对" }
    }

    fun validateImage(request: OwnImageRequest): String? {
        if (request.apiFormat !in IMAGE_FORMATS) return "生图接口格式不对"
        validateBaseUrl(request.baseUrl)?.let { return it }
        validateApiKey(request.apiKey)?.let { return it }
        validateModel(request.model)?.let { return it }
        return null
    }

    /**
     * Services are checked in the order llm, memoryLlm, tts, stt, image, and the first error ends
     * the run. An invalid llm therefore hides any memoryLlm problems.
     */
    fun validate(keys: OwnKeysRequest): String? {
        keys.llm?.let { validateLlm(it)?.let { error -> return error } }
        keys.memoryLlm?.let {
            // This pairing rule is checked before the memory model's own fields.
            if (keys.llm == null) return "后台模型要和对话 LLM 一起填写"
            validateMemoryLlm(it)?.let { error -> return error }
        }
        keys.tts?.let { validateTts(it)?.let { error -> return error } }
        keys.stt?.let { validateStt(it)?.let { error -> return error } }
        keys.image?.let { validateImage(it)?.let { error -> return error } }
        return null
    }
}
