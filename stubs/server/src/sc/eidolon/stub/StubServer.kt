/*
 * Stand-in for the app's server (stubs/). The real server can't be had here, so this small one
 * serves the calls the app makes (see ../shared/SERVER.md), keeps its state in memory and computes
 * each answer from what the app sent. The companion's words are a plain stand-in for the language
 * model, made from the user's text; sign-in providers are a plain stand-in that issues a one-time
 * code. It is no part of the app: tests and the start command run it on 127.0.0.1.
 */
package sc.eidolon.stub

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

val TIERS = listOf("cold", "distant", "trust", "close", "intimate")

class Character(val json: JsonObject) {
    val id = json.getValue("id").jsonPrimitive.content
    val name = json.getValue("name").jsonPrimitive.content
    val likes = json["likes"]?.jsonPrimitive?.content
}

class Gift(val id: String, val name: String, val category: String, val rarity: String, val retired: Boolean)

class Conversation(val id: String, val characterId: String, val createdAt: Instant) {
    val messages = CopyOnWriteArrayList<MutableMap<String, Any?>>()
    var ended = false
    var unseenReachOut = false
}

class Affinity(var tier: String, var cooldownUntil: Instant? = null) {
    fun cooling(now: Instant) = cooldownUntil?.isAfter(now) == true
}

class GiftRecord(val characterId: String, val giftId: String, val liked: Boolean, val at: Instant)
class CallRecord(val characterId: String, val conversationId: String, val at: Instant, var seconds: Double = 0.0)

class Account(val id: String, val name: String, val provider: String, val createdAt: Instant) {
    var consented = false
    var banned = false
    var reachOuts = true
    var profile: Map<String, Any?> = emptyMap()
    var reachOutModel: Map<String, Any?>? = null
    val memories = CopyOnWriteArrayList<MutableMap<String, Any?>>()
    val conversations = CopyOnWriteArrayList<Conversation>()
    val affinity = linkedMapOf<String, Affinity>()
    var draws = 3
    var drawsRefilledAt: Instant = createdAt
    var drawsDone = 0
    val backpack = linkedMapOf<String, Int>()
    var resetCards = 0
    val gifts = CopyOnWriteArrayList<GiftRecord>()
    val calls = CopyOnWriteArrayList<CallRecord>()
    /** "task:date" and "achievement:stage" keys already rewarded, with when. */
    val rewarded = linkedMapOf<String, Instant>()
    var rewardedAt: Instant? = null
    val push = CopyOnWriteArrayList<Sse>()
}

class StubServer(port: Int = 0) {
    private val json = Json { ignoreUnknownKeys = true }
    private val roster = json.parseToJsonElement(
        StubServer::class.java.getResourceAsStream("/stub/roster.json")!!.readBytes().toString(Charsets.UTF_8),
    ).jsonObject
    val characters = roster.getValue("characters").let { it as JsonArray }.map { Character(it.jsonObject) }
    val catalog = (roster.getValue("gifts") as JsonArray).map {
        val o = it.jsonObject
        Gift(o.string("id")!!, o.string("name")!!, o.string("category")!!, o.string("rarity")!!, o.string("retired") == "true")
    }
    private val accounts = CopyOnWriteArrayList<Account>()
    private val sessions = java.util.concurrent.ConcurrentHashMap<String, Account>()
    private val codes = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val ids = AtomicInteger(1)
    private val deploymentId = "stub-" + UUID.randomUUID().toString().take(8)

    /** Turns a day each account may take; null is no limit. Set by tests and tries. */
    @Volatile var turnLimit: Int? = null
    /** How many of the next requests to a path answer 503, as a part of the server that is down. */
    val down = java.util.concurrent.ConcurrentHashMap<String, Int>()
    /** The longest call the call setup allows, in seconds; null is no cap. */
    @Volatile var maxCallSeconds: Int? = 600
    /** The offer of each live call, by its pc_id. */
    private val liveCalls = java.util.concurrent.ConcurrentHashMap<String, Pair<Account, CallRecord>>()
    /** The `own_keys` object of the latest turn, as the app sent it. */
    @Volatile var lastTurnOwnKeys: JsonObject? = null

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private enum class Gate { Public, Signed, Consented }
    private class Route(val method: String, val path: Regex, val gate: Gate, val handle: Call.(Account?) -> Unit)
    private val routes = mutableListOf<Route>()
    private fun route(method: String, path: String, gate: Gate = Gate.Consented, handle: Call.(Account?) -> Unit) {
        routes += Route(method, Regex(path), gate, handle)
    }

    fun start(): StubServer {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val candidates = routes.filter { it.path.matches(path) }
            val route = candidates.firstOrNull { it.method == exchange.requestMethod }
            val call = Call(exchange, route?.path?.matchEntire(path) ?: Regex(".*").matchEntire(path)!!)
            try {
                if (route == null) refuse(if (candidates.isEmpty()) 404 else 405, "没有这个接口")
                if (down.remove(path)?.also { n -> if (n > 1) down[path] = n - 1 } != null) refuse(503, "服务暂时不可用")
                val account = cookieAccount(call)
                if (route.gate != Gate.Public) {
                    if (account == null) refuse(401, "请先登录")
                    if (account.banned) refuse(403, "你的账号已被封禁")
                    if (route.gate == Gate.Consented && !account.consented) refuse(428, "请先同意用户协议")
                }
                route.handle(call, account)
            } catch (r: Refusal) {
                runCatching { call.json(obj("detail" to r.detail) + r.extra, r.status) }
            } catch (e: Exception) {
                runCatching { call.json(obj("detail" to (e.message ?: "服务器出错了")), 500) }
            }
        }
        server.start()
        return this
    }

    fun stop() {
        accounts.forEach { a -> a.push.forEach { it.close() } }
        server.stop(0)
    }

    private fun cookieAccount(call: Call): Account? =
        call.cookie("eidolon_session")?.let { sessions[it] }?.takeIf { it in accounts }

    private fun newSession(call: Call, account: Account) {
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        call.json(obj("ok" to true), headers = mapOf("Set-Cookie" to "eidolon_session=$token; Path=/; HttpOnly"))
    }

    /** The account of that name, made on first sign-in. */
    fun account(name: String, provider: String = "dev"): Account =
        synchronized(accounts) {
            accounts.firstOrNull { it.name == name } ?: Account("u${ids.getAndIncrement()}", name, provider, Instant.now())
                .also { accounts += it }
        }

    fun ban(name: String) { account(name).banned = true }

    private fun character(id: String) = characters.firstOrNull { it.id == id } ?: refuse(404, "角色不存在")

    private fun conversation(account: Account, id: String) =
        account.conversations.firstOrNull { it.id == id } ?: refuse(404, "对话不存在")

    private fun newConversation(account: Account, characterId: String): Conversation {
        val conversation = Conversation("c${ids.getAndIncrement()}", characterId, Instant.now())
        account.conversations += conversation
        // Meeting her is what pairs the two: her affinity starts here.
        synchronized(account) { account.affinity.getOrPut(characterId) { Affinity("distant") } }
        return conversation
    }

    /** Her newest conversation, the one the app treats as active. */
    private fun active(account: Account, characterId: String) =
        account.conversations.filter { it.characterId == characterId }.maxByOrNull { it.createdAt }

    // --- Reach-outs (a plain admin call of the stand-in's own) -----------------------------------

    /** Records a reach-out from [characterId] to the account [name] and pushes it to its streams. */
    fun reachOut(name: String, characterId: String, ja: String, zh: String): String {
        val account = account(name)
        val conversation = active(account, characterId) ?: newConversation(account, characterId)
        conversation.messages += message("reach_out", "ja" to ja, "zh" to zh, "segments" to listOf(obj("ja" to ja, "zh" to zh)))
        conversation.unseenReachOut = true
        val event = obj(
            "type" to "reach_out", "character_id" to characterId, "conversation_id" to conversation.id,
            "title" to character(characterId).name, "body" to zh,
        )
        account.push.forEach { runCatching { it.frame(event) }.onFailure { _ -> account.push.remove(it) } }
        return conversation.id
    }

    private fun message(type: String?, vararg fields: Pair<String, Any?>): MutableMap<String, Any?> =
        linkedMapOf<String, Any?>("id" to ids.getAndIncrement()).apply {
            if (type != null) put("type", type)
            putAll(fields)
            putIfAbsent("created_at", Instant.now().toString())
        }

    // --- Rewards: daily tasks and achievements, counted from what was done ------------------------

    private fun today(now: Instant = Instant.now()) = LocalDate.ofInstant(now, ZoneOffset.UTC)
    private fun nextMidnight() = today().plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC)
    private fun userTurns(account: Account) = account.conversations.flatMap { c ->
        c.messages.filter { it["role"] == "user" }.map { c.characterId to Instant.parse(it["created_at"] as String) }
    }

    private data class Task(val id: String, val goal: Int, val draws: Int, val progress: (Account) -> Int)
    private val tasks = listOf(
        Task("one_turn", 1, 1) { a -> userTurns(a).count { today(it.second) == today() } },
        Task("ten_turns", 10, 2) { a -> userTurns(a).count { today(it.second) == today() } },
        Task("one_gift", 1, 1) { a -> a.gifts.count { today(it.at) == today() } },
    )

    private data class Stage(val goal: Any, val draws: Int)
    private data class Achievement(val id: String, val stages: List<Stage>, val progress: (Account) -> Any)
    private val achievements = listOf(
        Achievement("turns", listOf(Stage(10, 1), Stage(50, 3))) { userTurns(it).size },
        Achievement("gifts", listOf(Stage(1, 1), Stage(5, 2))) { it.gifts.size },
        Achievement("draws", listOf(Stage(1, 1), Stage(10, 2))) { it.drawsDone },
    )
    private val herAchievements = listOf(
        Achievement("turns", listOf(Stage(5, 1), Stage(20, 2))) { 0 },
        Achievement("gifts", listOf(Stage(1, 1), Stage(3, 2))) { 0 },
        Achievement("tier", listOf(Stage("trust", 1), Stage("intimate", 2))) { 0 },
    )

    private fun reached(progress: Any, goal: Any) = when (goal) {
        is Int -> (progress as Int) >= goal
        else -> TIERS.indexOf(progress as String) >= TIERS.indexOf(goal as String)
    }

    private fun herProgress(account: Account, characterId: String, id: String): Any = when (id) {
        "turns" -> userTurns(account).count { it.first == characterId }
        "gifts" -> account.gifts.count { it.characterId == characterId }
        else -> account.affinity[characterId]?.tier ?: "cold"
    }

    /** Grants what the account has newly earned; the `rewarded` object, or null for nothing. */
    private fun settle(account: Account): Map<String, Any?>? = synchronized(account) {
        val now = Instant.now()
        var draws = 0
        var resetCards = 0
        val daily = mutableListOf<String>()
        val unlocked = mutableListOf<Map<String, Any?>>()
        val completed = mutableListOf<Map<String, Any?>>()
        for (task in tasks) {
            val key = "${task.id}:${today()}"
            if (task.progress(account) >= task.goal && key !in account.rewarded) {
                account.rewarded[key] = now; draws += task.draws; daily += task.id
            }
        }
        for (a in achievements) a.stages.forEachIndexed { i, stage ->
            val key = "${a.id}:$i"
            if (reached(a.progress(account), stage.goal) && key !in account.rewarded) {
                account.rewarded[key] = now; draws += stage.draws
                unlocked += obj("achievement" to a.id, "stage" to i, "draws" to stage.draws)
            }
        }
        for (characterId in account.affinity.keys) {
            herAchievements.forEach { a ->
                a.stages.forEachIndexed { i, stage ->
                    val key = "$characterId:${a.id}:$i"
                    if (reached(herProgress(account, characterId, a.id), stage.goal) && key !in account.rewarded) {
                        account.rewarded[key] = now; draws += stage.draws
                        unlocked += obj("achievement" to a.id, "character_id" to characterId, "stage" to i, "draws" to stage.draws)
                    }
                }
            }
            val all = herAchievements.all { a -> a.stages.indices.all { "$characterId:${a.id}:$it" in account.rewarded } }
            if (all && "$characterId:complete" !in account.rewarded) {
                account.rewarded["$characterId:complete"] = now; resetCards += 1
                completed += obj("character_id" to characterId, "reset_cards" to 1)
            }
        }
        if (draws == 0 && resetCards == 0) return null
        account.draws += draws
        account.resetCards += resetCards
        account.rewardedAt = now
        obj(
            "draws" to draws, "reset_cards" to resetCards, "daily_tasks" to daily,
            "achievements" to unlocked, "completed" to completed, "rewarded_at" to now.toString(),
        )
    }

    /** One draw comes back each hour, up to the maximum. */
    private fun refill(account: Account) = synchronized(account) {
        val hours = Duration.between(account.drawsRefilledAt, Instant.now()).toHours()
        if (hours > 0) {
            account.draws = minOf(MAX_DRAWS, account.draws + hours.toInt()).coerceAtLeast(account.draws)
            account.drawsRefilledAt = account.drawsRefilledAt.plus(hours, ChronoUnit.HOURS)
        }
    }

    // --- Views -------------------------------------------------------------------------------------

    private fun accountJson(a: Account) = obj(
        "id" to a.id, "name" to a.name,
        "sign_in_methods" to listOf(obj("provider" to a.provider, "display_name" to a.name)),
        "is_admin" to false, "exempting_keys" to emptyList<String>(), "reach_outs" to a.reachOuts,
    )

    private fun characterJson(call: Call, c: Character): Map<String, Any?> =
        c.json.filterKeys { it != "likes" } + obj(
            "avatar_url" to "/static/avatars/${c.id}.png",
            "background_url" to "/static/backgrounds/${c.id}.png",
            "stand" to obj(
                "default_outfit" to obj("id" to "default", "url" to "/static/stands/${c.id}/default.png"),
                "outfits_url" to "${call.base}/api/characters/${c.id}/outfits",
            ),
        )

    private fun lastMessage(m: Map<String, Any?>): Map<String, Any?> = when (m["type"]) {
        "event" -> obj("type" to "event", "kind" to m["kind"], "gift_name" to m["gift_name"], "created_at" to m["created_at"])
        "reach_out" -> obj("role" to "assistant", "ja" to m["ja"], "zh" to m["zh"], "reach_out" to true, "created_at" to m["created_at"])
        else -> obj(
            "role" to m["role"], "text" to m["text"], "ja" to m["ja"], "zh" to m["zh"],
            "photo" to (m["photo"] != null), "created_at" to m["created_at"],
        )
    }

    private fun conversationJson(c: Conversation) = obj(
        "id" to c.id, "character_id" to c.characterId, "created_at" to c.createdAt.toString(),
        "title" to c.messages.firstOrNull { it["role"] == "user" }?.get("text"),
        "last_message" to c.messages.lastOrNull()?.let(::lastMessage), "ended" to c.ended,
    )

    private fun affinityJson(a: Affinity?) = a?.let { obj("tier" to it.tier, "cooldown_until" to it.cooldownUntil?.toString()) }

    private fun giftsJson(account: Account): Map<String, Any?> {
        refill(account)
        val now = Instant.now()
        return obj(
            "open" to true, "draws" to account.draws, "max_draws" to MAX_DRAWS,
            "backpack" to account.backpack.filterValues { it > 0 }.map { (id, n) -> obj("gift_id" to id, "count" to n) },
            "reset_cards" to account.resetCards,
            "next_draw_at" to account.drawsRefilledAt.plus(1, ChronoUnit.HOURS).toString().takeIf { account.draws < MAX_DRAWS },
            "resettable" to account.affinity.filter { it.value.cooling(now) }.map { (id, a) -> obj("id" to id, "tier" to a.tier, "cooling" to true) },
            "characters" to account.affinity.map { (id, a) ->
                obj("id" to id, "tier" to a.tier, "cooling" to a.cooling(now), "cooldown_until" to a.cooldownUntil?.takeIf { a.cooling(now) }?.toString())
            },
            "daily_tasks" to obj(
                "tasks" to tasks.map { t ->
                    val p = t.progress(account)
                    obj("id" to t.id, "done" to (p >= t.goal), "progress" to minOf(p, t.goal), "goal" to t.goal, "draws" to t.draws)
                },
                "renews_at" to nextMidnight().toString(),
            ),
            "achievements" to achievements.map { a -> achievementJson(account, a.id, a.progress(account), a.stages) { "${a.id}:$it" } },
            "rewarded_at" to account.rewardedAt?.toString(),
        )
    }

    private fun achievementJson(account: Account, id: String, progress: Any, stages: List<Stage>, key: (Int) -> String) = obj(
        "id" to id, "progress" to progress,
        "stages" to stages.mapIndexed { i, s -> obj("goal" to s.goal, "draws" to s.draws, "unlocked_at" to account.rewarded[key(i)]?.toString()) },
    )

    // --- Chat: the stand-in for the language model ------------------------------------------------

    /** Her reply, made from the user's words: two segments, each in ja and zh. */
    private fun reply(name: String, text: String): List<Pair<String, String>> {
        val quoted = text.trim().take(40)
        val second = if (quoted.endsWith("?") || quoted.endsWith("？")) {
            "いい質問ですね、少し考えさせてください。" to "好问题呢，让我想一想。"
        } else {
            "もっと聞かせてください。" to "再多和我说一点吧。"
        }
        return listOf("「$quoted」ですね。${name}もそう思います。" to "「$quoted」啊。${name}也这么觉得。", second)
    }

    private fun turn(call: Call, account: Account) {
        val conversation = conversation(account, call.path(1))
        val text = call.string("text")?.trim().orEmpty()
        if (text.isEmpty()) refuse(422, "消息不能为空")
        if (conversation.ended) refuse(409, "这段对话已经结束了")
        val affinity = account.affinity.getOrPut(conversation.characterId) { Affinity("distant") }
        val now = Instant.now()
        if (affinity.cooling(now)) refuse(429, "她现在不想说话", "cooldown_until" to affinity.cooldownUntil.toString())
        turnLimit?.let { limit ->
            if (userTurns(account).count { today(it.second) == today() } >= limit) {
                refuse(429, "今天的对话次数用完了", "retry_at" to nextMidnight().toString())
            }
        }
        lastTurnOwnKeys = call.body["own_keys"] as? JsonObject
        val character = character(conversation.characterId)
        conversation.messages += message(null, "role" to "user", "text" to text, "segments" to emptyList<Any>())
        val sse = call.sse()
        sse.frame(obj("type" to "user", "text" to text))
        val segments = reply(character.name, text)
        segments.forEachIndexed { i, (ja, zh) ->
            for ((lang, words) in listOf("ja" to ja, "zh" to zh)) {
                words.chunked(6).forEach { sse.frame(obj("type" to "delta", "segment" to i, "lang" to lang, "text" to it)) }
            }
        }
        val photo = if ("照片" in text) obj("id" to "p${ids.getAndIncrement()}", "status" to "ready").also {
            sse.frame(obj("type" to "photo", "id" to it["id"]))
        } else null
        // Every fifth turn with her brings the two a step closer.
        val herTurns = userTurns(account).count { it.first == character.id }
        val change = if (herTurns % 5 == 0 && TIERS.indexOf(affinity.tier) < TIERS.lastIndex) {
            affinity.tier = TIERS[TIERS.indexOf(affinity.tier) + 1]
            obj("up" to true, "tier_changed" to true, "tier" to affinity.tier)
        } else null
        val stored = message(
            null, "role" to "assistant",
            "ja" to segments.joinToString("") { it.first }, "zh" to segments.joinToString("") { it.second },
            "segments" to segments.map { obj("ja" to it.first, "zh" to it.second) },
            "affinity" to change, "photo" to photo,
        )
        conversation.messages += stored
        if ("我" in text && text.length >= 4) remember(account, "制作人说过：$text", character)
        val ended = if ("再见" in text) {
            conversation.ended = true
            message("event", "kind" to "ended").also { conversation.messages += it }
        } else null
        sse.frame(
            obj("type" to "done", "message" to stored, "ended" to ended, "affinity" to affinityJson(affinity), "rewarded" to settle(account)),
        )
        sse.close()
    }

    private fun remember(account: Account, text: String, character: Character?) {
        account.memories.filter { it["text"] == text }.forEach { it["superseded"] = true }
        account.memories += linkedMapOf(
            "id" to ids.getAndIncrement(), "text" to text, "source_character_id" to character?.id,
            "source_character_name" to character?.name, "created_at" to Instant.now().toString(), "superseded" to false,
        )
    }

    // --- Gifts ---------------------------------------------------------------------------------------

    private fun draw(account: Account, all: Boolean): Map<String, Any?> {
        refill(account)
        if (account.draws <= 0) refuse(400, "抽奖次数用完了", "retry_at" to account.drawsRefilledAt.plus(1, ChronoUnit.HOURS).toString())
        val drawn = mutableListOf<Map<String, Any?>>()
        val pool = catalog.filter { !it.retired }.flatMap { g -> List(WEIGHTS.getValue(g.rarity)) { g } }
        repeat(if (all) account.draws else 1) {
            val random = Random(account.id.hashCode() * 31 + account.drawsDone)
            account.draws -= 1
            account.drawsDone += 1
            if (account.draws == MAX_DRAWS - 1) account.drawsRefilledAt = Instant.now()
            if (random.nextInt(8) == 0) {
                account.resetCards += 1
                drawn += obj("kind" to "reset_card")
            } else {
                val gift = pool[random.nextInt(pool.size)]
                account.backpack[gift.id] = (account.backpack[gift.id] ?: 0) + 1
                drawn += obj("kind" to "gift", "gift_id" to gift.id)
            }
        }
        return obj("drawn" to drawn, "draws" to account.draws, "rewarded" to settle(account))
    }

    private fun give(account: Account, characterId: String, giftId: String): Map<String, Any?> {
        val character = character(characterId)
        val gift = catalog.firstOrNull { it.id == giftId } ?: refuse(404, "没有这件礼物")
        val count = account.backpack[giftId] ?: 0
        if (count <= 0) refuse(400, "背包里没有这件礼物")
        val affinity = account.affinity[characterId] ?: refuse(400, "你们还不认识")
        val now = Instant.now()
        val liked = gift.category == character.likes
        val index = TIERS.indexOf(affinity.tier)
        val change: Map<String, Any?> = when {
            affinity.cooling(now) && liked -> {
                affinity.cooldownUntil = null
                obj("up" to true, "tier_changed" to false, "tier" to affinity.tier, "cooldown" to false, "thawed" to true)
            }
            affinity.cooling(now) -> obj("up" to false, "tier_changed" to false, "tier" to affinity.tier, "cooldown" to false, "thawed" to false)
            liked -> {
                if (index < TIERS.lastIndex) affinity.tier = TIERS[index + 1]
                obj("up" to true, "tier_changed" to (index < TIERS.lastIndex), "tier" to affinity.tier, "cooldown" to false, "thawed" to false)
            }
            index > 0 -> {
                affinity.tier = TIERS[index - 1]
                obj("up" to false, "tier_changed" to true, "tier" to affinity.tier, "cooldown" to false, "thawed" to false)
            }
            else -> {
                affinity.cooldownUntil = now.plus(1, ChronoUnit.HOURS)
                obj("up" to false, "tier_changed" to false, "tier" to affinity.tier, "cooldown" to true, "thawed" to false)
            }
        }
        account.backpack[giftId] = count - 1
        account.gifts += GiftRecord(characterId, giftId, liked, now)
        val conversation = active(account, characterId) ?: newConversation(account, characterId)
        conversation.messages += message(
            "event", "kind" to "gift", "gift_name" to gift.name, "gift_id" to gift.id,
            "affinity" to change,
        )
        return obj(
            "conversation_id" to conversation.id, "change" to change, "affinity" to affinityJson(affinity),
            "left" to count - 1, "rewarded" to settle(account),
        )
    }

    // --- Stats ---------------------------------------------------------------------------------------

    private fun stats(call: Call, account: Account): Map<String, Any?> {
        val zone = runCatching { ZoneId.of(call.header("X-Timezone")) }.getOrDefault(ZoneOffset.UTC)
        val now = Instant.now()
        val span = call.query["range"] ?: "all"
        val from = when (span) {
            "30d" -> now.minus(30, ChronoUnit.DAYS)
            "1y" -> now.minus(365, ChronoUnit.DAYS)
            "all" -> Instant.EPOCH
            else -> refuse(422, "统计范围不对")
        }
        val turns = userTurns(account)
        val inRange = turns.filter { !it.second.isBefore(from) }
        fun byHour(list: List<Pair<String, Instant>>) = (0 until 24).map { h -> list.count { it.second.atZone(zone).hour == h } }
        val today = LocalDate.ofInstant(now, zone)
        val days = turns.map { LocalDate.ofInstant(it.second, zone) }.toSet()
        var current = 0
        while (today.minusDays(current.toLong()) in days) current++
        var longest = 0
        days.forEach { d -> if (d.minusDays(1) !in days) { var n = 0; while (d.plusDays(n.toLong()) in days) n++; longest = maxOf(longest, n) } }
        val heatFrom = today.minusDays(364)
        val calls = account.calls.filter { !it.at.isBefore(from) }
        val gifts = account.gifts.filter { !it.at.isBefore(from) }
        val most = gifts.groupingBy { it.characterId }.eachCount().maxByOrNull { it.value }
        val met = account.affinity.keys.toList()
        return obj(
            "days_known" to ChronoUnit.DAYS.between(LocalDate.ofInstant(account.createdAt, zone), today).toInt() + 1,
            "visits" to obj("current" to current, "longest" to longest),
            "all_hours" to byHour(turns),
            "heatmap" to obj("from" to heatFrom.toString(), "counts" to (0L until 365L).map { d -> turns.count { LocalDate.ofInstant(it.second, zone) == heatFrom.plusDays(d) } }),
            "affinity" to TIERS.reversed().mapNotNull { tier ->
                account.affinity.filterValues { it.tier == tier }.keys.takeIf { it.isNotEmpty() }?.let { obj("tier" to tier, "characters" to it.toList()) }
            },
            "achievements" to obj(
                "stages" to account.rewarded.keys.count { STAGE_KEY.matches(it) },
                "complete" to account.rewarded.keys.count { it.endsWith(":complete") },
            ),
            "range" to obj(
                "span" to span, "turns" to inRange.size, "by_hour" to byHour(inRange),
                "characters" to met.map { id ->
                    val first = account.conversations.filter { it.characterId == id }.minOfOrNull { it.createdAt } ?: now
                    obj(
                        "character_id" to id, "turns" to inRange.count { it.first == id },
                        "days_known" to ChronoUnit.DAYS.between(LocalDate.ofInstant(first, zone), today).toInt() + 1,
                        "call_seconds" to calls.filter { it.characterId == id }.sumOf { it.seconds },
                    )
                },
                "calls" to obj("count" to calls.size, "seconds" to calls.sumOf { it.seconds }),
                "gifts" to obj(
                    "given" to gifts.size, "liked" to gifts.count { it.liked },
                    "most" to most?.let { obj("character_id" to it.key, "given" to it.value) },
                ),
            ),
        )
    }

    // --- Voice calls: the call client's signalling, without audio -----------------------------------

    /**
     * An offer (`request_data` with the conversation) opens a call and answers with its pc_id and
     * her first words as subtitle frames; a later signal with the pc_id (the hang-up message or a
     * disconnect) ends it, records how long it lasted and answers with the end.
     */
    private fun offer(call: Call, account: Account): Map<String, Any?> {
        val pcId = call.string("pc_id")
        if (pcId != null) {
            val (owner, record) = liveCalls.remove(pcId) ?: return obj("pc_id" to pcId, "messages" to emptyList<Any>())
            if (owner !== account) refuse(404, "通话不存在")
            record.seconds = Duration.between(record.at, Instant.now()).toMillis() / 1000.0
            conversation(account, record.conversationId).messages += message("event", "kind" to "hung_up")
            return obj("pc_id" to pcId, "messages" to listOf(obj("type" to "ended", "reason" to "hang_up", "message" to "通话结束了")))
        }
        val data = call.body["request_data"] as? JsonObject ?: refuse(422, "缺少 request_data")
        val conversation = conversation(account, data.string("conversation_id") ?: refuse(422, "缺少 conversation_id"))
        if (conversation.ended) refuse(409, "这段对话已经结束了")
        if (account.affinity[conversation.characterId]?.cooling(Instant.now()) == true) refuse(429, "她现在不想接电话")
        val record = CallRecord(conversation.characterId, conversation.id, Instant.now())
        account.calls += record
        val id = "pc${ids.getAndIncrement()}"
        liveCalls[id] = account to record
        val name = character(conversation.characterId).name.substringAfter(' ')
        return obj(
            "pc_id" to id,
            "messages" to listOf(
                obj("type" to "delta", "segment" to 0, "lang" to "ja", "text" to "${name}です。"),
                obj("type" to "delta", "segment" to 1, "lang" to "ja", "text" to "お電話ありがとう。"),
                obj("type" to "delta", "segment" to 0, "lang" to "zh", "text" to "我是$name。谢谢你打来。"),
            ),
        )
    }

    // --- Own keys: the server checks the shape of what was sent ---------------------------------------

    private fun checkLlm(call: Call): Map<String, Any?> {
        val baseUrl = call.string("base_url").orEmpty()
        val key = call.string("api_key").orEmpty()
        val model = call.string("model")
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) refuse(400, "接口地址要以 http:// 或 https:// 开头")
        val prefix = if (call.string("protocol") == "anthropic") "sk-ant-" else "sk-"
        if (!key.startsWith(prefix) || key.length < 8) refuse(400, "密钥格式不对，应以 $prefix 开头")
        return obj("base_url" to baseUrl.trimEnd('/'), "model" to model)
    }

    // --- Data package ---------------------------------------------------------------------------------

    private fun include(call: Call): List<String> {
        val include = call.query["include"].orEmpty().split(',').filter { it.isNotBlank() }
        if (include.isEmpty()) refuse(400, "至少要选一类数据")
        include.firstOrNull { it !in CATEGORIES }?.let { refuse(400, "不认识的数据类别：$it") }
        return include
    }

    private fun export(account: Account, include: List<String>): ByteArray {
        val conversations = account.conversations.map { c ->
            obj("character_id" to c.characterId, "character_name" to characters.firstOrNull { it.id == c.characterId }?.name,
                "created_at" to c.createdAt.toString(), "ended" to c.ended, "messages" to c.messages.toList())
        }
        val counts = obj(
            "conversations" to conversations.size.takeIf { "conversations" in include },
            "memories" to account.memories.size.takeIf { "memories" in include },
            "profile" to (if (account.profile.isEmpty()) 0 else 1).takeIf { "profile" in include },
            "photos" to 0.takeIf { "photos" in include },
        )
        val manifest = obj("format" to 1, "categories" to include, "counts" to counts, "exported_at" to Instant.now().toString())
        val entries = mutableListOf("manifest.json" to toJson(manifest).toString().toByteArray())
        if ("conversations" in include) entries += "conversations.json" to toJson(conversations).toString().toByteArray()
        if ("memories" in include) entries += "memories.json" to toJson(account.memories.toList()).toString().toByteArray()
        if ("profile" in include) entries += "profile.json" to toJson(account.profile).toString().toByteArray()
        return zipBytes(entries)
    }

    private fun import(account: Account, include: List<String>, zip: ByteArray): Map<String, Any?> {
        val files = linkedMapOf<String, String>()
        runCatching {
            java.util.zip.ZipInputStream(zip.inputStream()).use { input ->
                while (true) {
                    val entry = input.nextEntry ?: break
                    files[entry.name] = input.readBytes().toString(Charsets.UTF_8)
                }
            }
        }
        if (files.keys.firstOrNull() != "manifest.json") refuse(400, "这不是数据包")
        fun array(name: String) = files[name]?.let { runCatching { json.parseToJsonElement(it) as JsonArray }.getOrNull() } ?: JsonArray(emptyList())
        var conversations = 0
        var memories = 0
        var profile = false
        val skipped = linkedMapOf<String?, Int>()
        if ("conversations" in include) array("conversations.json").map { it.jsonObject }.forEach { c ->
            val characterId = c.string("character_id")
            if (characters.none { it.id == characterId }) {
                skipped[c.string("character_name")] = (skipped[c.string("character_name")] ?: 0) + 1
            } else {
                val conversation = Conversation("c${ids.getAndIncrement()}", characterId!!, Instant.parse(c.string("created_at") ?: Instant.now().toString()))
                (c["messages"] as? JsonArray).orEmpty().forEach { m ->
                    conversation.messages += linkedMapOf<String, Any?>().apply { m.jsonObject.forEach { (k, v) -> put(k, v) } }
                }
                account.conversations += conversation
                account.affinity.getOrPut(characterId) { Affinity("distant") }
                conversations++
            }
        }
        if ("memories" in include) array("memories.json").map { it.jsonObject }.forEach { m ->
            remember(account, m.string("text") ?: return@forEach, characters.firstOrNull { it.id == m.string("source_character_id") })
            memories++
        }
        if ("profile" in include) files["profile.json"]?.let { text ->
            val o = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            if (o != null && o.isNotEmpty()) { account.profile = LinkedHashMap<String, Any?>(o); profile = true }
        }
        return obj(
            "conversations" to conversations, "photos" to 0, "memories" to memories, "profile" to profile,
            "skipped" to skipped.map { (name, n) -> obj("character_name" to name, "conversations" to n) },
        )
    }

    private fun profile(call: Call): Map<String, Any?> {
        val form = call.string("form_of_address")
        if (form != null && (form.isBlank() || form.length > 20)) refuse(422, "称呼要在 1 到 20 个字之间")
        val gender = call.string("gender")
        if (gender != null && gender !in setOf("male", "female", "other")) refuse(422, "性别不对")
        val timezone = call.string("timezone")
        if (timezone != null && runCatching { ZoneId.of(timezone) }.isFailure) refuse(422, "时区不对：$timezone")
        val birthday = call.body["birthday"] as? JsonObject
        if (birthday != null) {
            val month = birthday["month"]?.jsonPrimitive?.intOrNull ?: 0
            val day = birthday["day"]?.jsonPrimitive?.intOrNull ?: 0
            if (runCatching { LocalDate.of(2024, month, day) }.isFailure) refuse(422, "生日不对")
        }
        return obj("form_of_address" to form, "gender" to gender, "timezone" to timezone, "birthday" to birthday)
    }

    private fun art(call: Call, name: String, type: String = "image/png") =
        call.send(200, StubServer::class.java.getResourceAsStream("/stub/art/$name")!!.readBytes(), type)

    init {
        route("GET", "/api/health", Gate.Public) {
            json(obj("ok" to true, "deployment_id" to deploymentId))
        }
        route("GET", "/api/auth/providers", Gate.Public) { json(obj("providers" to listOf("github"), "dev_login" to true)) }
        route("POST", "/api/auth/dev-login", Gate.Public) {
            val name = string("name")?.trim().orEmpty()
            if (name.isEmpty() || name.length > 32) refuse(422, "用户名要在 1 到 32 个字之间")
            newSession(this, account(name))
        }
        route("GET", "/api/auth/([a-z]+)/start", Gate.Public) {
            val target = if (path(1) in PROVIDERS) {
                val code = UUID.randomUUID().toString().replace("-", "")
                codes[code] = "${path(1)}-user"
                "eidolon://auth?code=$code"
            } else "eidolon://auth?error=provider"
            send(302, ByteArray(0), "text/plain", mapOf("Location" to target))
        }
        route("POST", "/api/auth/mobile/exchange", Gate.Public) {
            val name = codes.remove(string("code").orEmpty()) ?: refuse(400, "登录码无效或已经用过了")
            newSession(this, account(name, name.substringBefore('-')))
        }
        route("POST", "/api/auth/logout", Gate.Signed) {
            cookie("eidolon_session")?.let { sessions.remove(it) }
            json(obj("ok" to true))
        }
        route("POST", "/api/account/logout-everywhere", Gate.Signed) { a ->
            sessions.entries.removeIf { it.value == a }
            json(obj("ok" to true))
        }
        route("POST", "/api/account/delete", Gate.Signed) { a ->
            if (bool("confirm") != true) refuse(422, "需要确认删除")
            accounts.remove(a)
            sessions.entries.removeIf { it.value == a }
            json(obj("ok" to true))
        }
        route("POST", "/api/account/consent", Gate.Signed) { a ->
            if (bool("agree_to_terms") != true || bool("at_least_13") != true) refuse(422, "需要同意用户协议并确认年满 13 岁")
            a!!.consented = true
            json(obj("ok" to true))
        }
        route("GET", "/api/account") { a -> json(accountJson(a!!)) }
        route("PUT", "/api/account/reach-outs") { a ->
            a!!.reachOuts = bool("on") ?: refuse(422, "on 要是 true 或 false")
            json(obj("ok" to true))
        }
        route("GET", "/api/account/reach-out-model") { a ->
            json(a!!.reachOutModel ?: obj("configured" to false))
        }
        route("PUT", "/api/account/reach-out-model") { a ->
            val checked = checkLlm(this)
            a!!.reachOutModel = obj(
                "configured" to true, "base_url" to checked["base_url"], "model" to checked["model"],
                "protocol" to (string("protocol") ?: "chat-completions"), "last4" to string("api_key")!!.takeLast(4),
            )
            json(obj("ok" to true))
        }
        route("DELETE", "/api/account/reach-out-model") { a -> a!!.reachOutModel = null; json(obj("ok" to true)) }
        route("GET", "/api/profile") { a -> json(a!!.profile) }
        route("PUT", "/api/profile") { a -> a!!.profile = profile(this); json(a.profile) }
        route("GET", "/api/stats") { a -> json(stats(this, a!!)) }
        route("GET", "/api/characters") { json(characters.map { characterJson(this, it) }) }
        route("GET", "/api/characters/([a-z]+)/outfits", Gate.Public) {
            val c = character(path(1))
            json(obj("idol_id" to c.json["idol_id"], "cards" to listOf("spring" to "春日便服", "stage" to "舞台服").map { (id, name) ->
                obj("id" to id, "name" to name, "type" to id,
                    "everyday" to obj("id" to "$id-everyday", "url" to "/static/stands/${c.id}/$id-everyday.png", "thumbnail" to "/static/stands/${c.id}/$id-everyday.png"),
                    "stage" to obj("id" to "$id-stage", "url" to "/static/stands/${c.id}/$id-stage.png"))
            }))
        }
        route("GET", "/api/characters/([a-z]+)/affinity") { a ->
            character(path(1))
            val affinity = a!!.affinity[path(1)]
            if (affinity == null) send(200, "null".toByteArray(), "application/json") else json(affinityJson(affinity))
        }
        route("GET", "/api/characters/([a-z]+)/achievements") { a ->
            val id = character(path(1)).id
            json(obj(
                "achievements" to herAchievements.map { h -> achievementJson(a!!, h.id, herProgress(a, id, h.id), h.stages) { "$id:${h.id}:$it" } },
                "complete" to obj("completed_at" to a!!.rewarded["$id:complete"]?.toString(), "reset_cards" to 1),
            ))
        }
        route("POST", "/api/characters/([a-z]+)/gifts") { a -> json(give(a!!, path(1), string("gift_id").orEmpty())) }
        route("GET", "/api/gifts/catalog") {
            json(catalog.map { obj("id" to it.id, "name" to it.name, "category" to it.category, "rarity" to it.rarity, "retired" to it.retired) })
        }
        route("GET", "/api/gifts") { a -> json(giftsJson(a!!)) }
        route("POST", "/api/gifts/draws") { a -> json(draw(a!!, bool("all") == true)) }
        route("POST", "/api/gifts/resets") { a ->
            if (a!!.resetCards <= 0) refuse(400, "没有重置卡了")
            val now = Instant.now()
            val back = a.affinity.filter { it.value.cooling(now) }.keys.toList()
            if (back.isEmpty()) refuse(400, "现在没有需要挽回的人")
            back.forEach { a.affinity.getValue(it).cooldownUntil = null }
            a.resetCards -= 1
            json(obj("brought_back" to back, "reset_cards" to a.resetCards))
        }
        route("GET", "/api/conversations/latest") { a ->
            json(characters.mapNotNull { c -> active(a!!, c.id) }.map { c ->
                obj("character_id" to c.characterId, "conversation_id" to c.id, "created_at" to c.createdAt.toString(),
                    "last_message" to c.messages.lastOrNull()?.let(::lastMessage), "unseen_reach_out" to c.unseenReachOut)
            })
        }
        route("GET", "/api/conversations") { a ->
            val id = query["character_id"] ?: refuse(422, "缺少 character_id")
            json(a!!.conversations.filter { it.characterId == id }.sortedByDescending { it.createdAt }.map(::conversationJson))
        }
        route("POST", "/api/conversations") { a ->
            json(conversationJson(newConversation(a!!, character(string("character_id").orEmpty()).id)))
        }
        route("DELETE", "/api/conversations/([a-z0-9]+)") { a ->
            a!!.conversations.remove(conversation(a, path(1)))
            json(obj("ok" to true))
        }
        route("GET", "/api/conversations/([a-z0-9]+)/messages") { a ->
            val c = conversation(a!!, path(1))
            c.unseenReachOut = false
            json(c.messages.toList())
        }
        route("POST", "/api/conversations/([a-z0-9]+)/turns") { a -> turn(this, a!!) }
        route("GET", "/api/push/stream") { a ->
            val sse = sse()
            a!!.push += sse
            // Keeps the connection open with a comment well within the app's 110 s read timeout.
            while (runCatching { sse.comment("keep-alive") }.isSuccess && a.push.contains(sse)) Thread.sleep(KEEP_ALIVE_MS)
            a.push.remove(sse)
        }
        route("GET", "/api/memories") { a -> json(a!!.memories.toList().reversed()) }
        route("DELETE", "/api/memories/([0-9]+)") { a ->
            if (!a!!.memories.removeIf { it["id"] == path(1).toInt() }) refuse(404, "没有这条记忆")
            json(obj("ok" to true))
        }
        route("DELETE", "/api/memories") { a -> a!!.memories.clear(); json(obj("ok" to true)) }
        route("POST", "/api/account/keys/llm/check") { json(checkLlm(this)) }
        route("POST", "/api/account/keys/memory-llm/check") { json(checkLlm(this)) }
        route("POST", "/api/account/keys/tts/check") {
            if (string("api_key").orEmpty().length < 8) refuse(400, "语音合成密钥太短")
            json(obj("model" to string("model")))
        }
        route("POST", "/api/account/keys/stt/check") {
            if (string("api_key").orEmpty().length < 8) refuse(400, "语音识别密钥太短")
            json(obj("region" to string("region")))
        }
        route("GET", "/api/account/keys/exemption") {
            val own = query["own"].orEmpty().split(',').toSet()
            json(obj("turns" to ("llm" in own), "calls" to own.containsAll(listOf("llm", "tts", "stt"))))
        }
        route("GET", "/api/ice-servers") { a ->
            conversation(a!!, query["conversation"] ?: refuse(422, "缺少 conversation"))
            val own = query["own"].orEmpty().split(',').toSet()
            json(obj(
                "iceServers" to listOf(obj("urls" to listOf("stun:127.0.0.1:3478"))),
                "maxCallSeconds" to maxCallSeconds,
                "callExempt" to own.containsAll(listOf("llm", "tts", "stt")),
            ))
        }
        route("POST", "/api/offer") { a -> json(offer(this, a!!)) }
        route("GET", "/api/account/data-package/export-check") { include(this); json(obj("ok" to true)) }
        route("GET", "/api/account/data-package") { a -> send(200, export(a!!, include(this)), "application/zip") }
        route("POST", "/api/account/data-package") { a -> json(import(a!!, include(this), bytes)) }
        route("GET", "/static/avatars/([a-z]+)\\.png", Gate.Public) { art(this, "avatar-${character(path(1)).id}.png") }
        route("GET", "/static/backgrounds/[a-z]+\\.png", Gate.Public) { art(this, "background.png") }
        route("GET", "/static/stands/[a-z]+/[a-z-]+\\.png", Gate.Public) { art(this, "stand.png") }
        route("GET", "/gifts/([a-z_]+)\\.webp", Gate.Public) {
            val gift = catalog.firstOrNull { it.id == path(1) } ?: refuse(404, "没有这件礼物")
            art(this, "gift-${gift.category}.png", "image/webp")
        }
        route("GET", "/reset-card/reset-card\\.webp", Gate.Public) { art(this, "reset-card.png", "image/webp") }
        route("GET", "/(privacy|terms)", Gate.Public) {
            send(200, "<html><body><h1>${path(1)}</h1><p>Stand-in page.</p></body></html>".toByteArray(), "text/html; charset=utf-8")
        }
    }

    companion object {
        const val MAX_DRAWS = 5
        var KEEP_ALIVE_MS = 20_000L
        val PROVIDERS = setOf("github", "google")
        val CATEGORIES = setOf("conversations", "photos", "memories", "profile")
        val STAGE_KEY = Regex("([a-z]+:)?[a-z_]+:[0-9]+")
        val WEIGHTS = mapOf("common" to 6, "uncommon" to 3, "rare" to 1)
    }
}

private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull
