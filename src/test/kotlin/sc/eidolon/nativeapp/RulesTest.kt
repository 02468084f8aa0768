/*
 * Checks the rules below the screens, with no Android runner and no server: the conversation log
 * reducer, the grouping of chat lines, list order and search, own-key validation, gift updates,
 * the SSE decoder, the event parsers, API errors and server address normalizing. Every input is
 * built by hand and compared with an exact expected value. t0 is a fixed instant, so no result
 * depends on the clock.
 */
package sc.eidolon.nativeapp

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import sc.eidolon.nativeapp.data.api.ApiError
import sc.eidolon.nativeapp.data.api.CallEvent
import sc.eidolon.nativeapp.data.api.CallEventParser
import sc.eidolon.nativeapp.data.api.SseDecoder
import sc.eidolon.nativeapp.data.api.TurnEventParser
import sc.eidolon.nativeapp.data.local.ServerUrl
import sc.eidolon.nativeapp.model.BackpackItem
import sc.eidolon.nativeapp.model.Character
import sc.eidolon.nativeapp.model.ChatLine
import sc.eidolon.nativeapp.model.ConversationList
import sc.eidolon.nativeapp.model.ConversationLog
import sc.eidolon.nativeapp.model.DrawItem
import sc.eidolon.nativeapp.model.DrawOutcome
import sc.eidolon.nativeapp.model.Entry
import sc.eidolon.nativeapp.model.EventKind
import sc.eidolon.nativeapp.model.GiftState
import sc.eidolon.nativeapp.model.GiftUpdates
import sc.eidolon.nativeapp.model.GivenGift
import sc.eidolon.nativeapp.model.Lang
import sc.eidolon.nativeapp.model.LastPreview
import sc.eidolon.nativeapp.model.LatestConversation
import sc.eidolon.nativeapp.model.LogAction
import sc.eidolon.nativeapp.model.MessageLines
import sc.eidolon.nativeapp.model.OwnKeysRequest
import sc.eidolon.nativeapp.model.OwnKeysRules
import sc.eidolon.nativeapp.model.OwnLlmRequest
import sc.eidolon.nativeapp.model.OwnMemoryLlmRequest
import sc.eidolon.nativeapp.model.OwnTtsRequest
import sc.eidolon.nativeapp.model.Preview
import sc.eidolon.nativeapp.model.Recorded
import sc.eidolon.nativeapp.model.Segment
import sc.eidolon.nativeapp.model.TurnEvent

/** The rules the jobs rest on, below the UI: the chat log, lines, lists, keys, gifts, parsers. */
class RulesTest {
    private val t0 = Instant.parse("2026-03-14T10:00:00Z")

    @Test fun logStreamsATurnAndSettlesOnTheRecordedMessage() {
        var log = ConversationLog().reduce(LogAction.Loaded(listOf(Recorded.UserMessage(1, "早", t0))))
        log = log.reduce(LogAction.Submitted("你好", t0))
        // A second submit while the turn is open is ignored.
        assertEquals(log, log.reduce(LogAction.Submitted("又来", t0)))
        // The deltas arrive out of order: segment 1's Chinese comes first, then segment 0's
        // Japanese. The reply keeps them by index, and each Segment holds Japanese then Chinese,
        // with the missing side left empty.
        log = log.reduce(LogAction.Delta(1, Lang.Zh, "好")).reduce(LogAction.Delta(0, Lang.Ja, "やあ"))
        val reply = log.entries.last() as Entry.Character
        assertEquals(listOf(Segment("やあ", ""), Segment("", "好")), reply.segments)
        assertTrue(reply.pending)
        val stored = Recorded.CharacterMessage(9, "やあ", "好", emptyList(), t0)
        log = log.reduce(LogAction.Done(stored, Recorded.ConversationEvent(10, EventKind.Ended, t0)))
        // After Done the user entry from the submit keeps its provisional key new-1. The stored
        // reply m9 takes the place of the streamed one, and the ended event e10 follows it.
        assertEquals(listOf("m1", "new-1", "m9", "e10"), log.entries.map { it.key })
        assertTrue(log.isEnded)
        assertNull(log.turn)
        // After Done the turn is closed: a late delta changes nothing.
        assertEquals(log, log.reduce(LogAction.Delta(0, Lang.Ja, "x")))
    }

    @Test fun anInterruptedTurnDropsBothProvisionalEntries() {
        // Submitted and UserSaid each add one provisional entry, which makes two. Interrupted
        // removes both, and an empty log is left.
        val open = ConversationLog().reduce(LogAction.Submitted("你好", t0)).reduce(LogAction.UserSaid("你好", t0))
        assertEquals(2, open.entries.size)
        assertEquals(emptyList<Entry>(), open.reduce(LogAction.Interrupted).entries)
        // A recorded event is added once, however often it arrives.
        val event = Recorded.ConversationEvent(3, EventKind.Gift, t0, giftName = "玫瑰")
        val once = ConversationLog().reduce(LogAction.EventRecorded(event))
        assertEquals(once, once.reduce(LogAction.EventRecorded(event)))
    }

    @Test fun linesPutADayPillPerDayAndGroupRunsOfOneAuthor() {
        val zone = ZoneOffset.UTC
        val next = t0.plusSeconds(86_400)
        val entries = listOf(
            Entry.User("m1", "a", t0),
            Entry.User("m2", "b", t0),
            Entry.Character("m3", listOf(Segment("c", "c")), false, t0),
            Entry.Character("r4", listOf(Segment("d", "d")), false, t0, reachOut = true),
            Entry.User("m5", "e", next),
        )
        // With now set to next, t0's day gets the label 昨天 and next's day gets 今天, so there is one
        // pill for each day.
        val lines = MessageLines.linesOf(entries, next, zone)
        assertEquals(listOf("昨天", "今天"), lines.filterIsInstance<ChatLine.Day>().map { it.label })
        val items = lines.filterIsInstance<ChatLine.Item>().associate { it.entry.key to (it.first to it.last) }
        // Worked through: m1 and m2 form one user run, so m1 is first and m2 is last. m3 is alone
        // because the author changes and the reach-out r4 starts its own group. m5 is alone
        // because a new day begins.
        assertEquals(true to false, items["m1"])
        assertEquals(false to true, items["m2"])
        // A reach-out starts its own group; a new day does too.
        assertEquals(true to true, items["m3"])
        assertEquals(true to true, items["r4"])
        assertEquals(true to true, items["m5"])
    }

    @Test fun conversationListSearchesNamesAndReadingsAndPutsRecentFirst() {
        val chars = listOf(
            Character("a", "青井 葵", "", "#000000", null, nameKana = "あおい あおい", nameRomaji = "Aoi Aoi"),
            Character("b", "朝日 凛", "", "#000000", null, nameRomaji = "Asahi Rin"),
            Character("c", "白石 花", "", "#000000", null, nameKana = "しらいし はな"),
        )
        val latest = mapOf(
            "b" to LatestConversation("b", "c1", t0, LastPreview(t0.plusSeconds(60), role = "user", text = "在吗")),
            "c" to LatestConversation("c", "c2", t0, LastPreview(t0, eventKind = EventKind.Gift, giftName = "玫瑰")),
        )
        val rows = ConversationList.arrange(chars, latest)
        // b's latest activity, t0 plus 60 seconds, is newer than c's, and a has no conversation,
        // so a comes last.
        assertEquals(listOf("b", "c", "a"), rows.map { it.character.id })
        // A preview whose role is user becomes Preview.You, and an event preview keeps its kind
        // and gift name.
        assertEquals(Preview.You("在吗"), rows[0].preview)
        assertEquals(Preview.Event(EventKind.Gift, "玫瑰"), rows[1].preview)
        assertFalse(rows[2].hasConversation)
        // Katakana, full-width and romaji in the other order all find her.
        assertEquals(listOf("c"), ConversationList.arrange(chars, latest, "シライシ").map { it.character.id })
        assertEquals(listOf("b"), ConversationList.arrange(chars, latest, "ｒｉｎ ａｓａｈｉ").map { it.character.id })
        assertEquals(emptyList<String>(), ConversationList.arrange(chars, latest, "不存在").map { it.character.id })
    }

    @Test fun ownKeysRulesValidateAndNarrowPerUse() {
        // validateLlm returns null when the request passes and returns the message to show when it
        // does not.
        val llm = OwnLlmRequest("https://api.example.com/v1", "sk-12345678", "m1")
        assertNull(OwnKeysRules.validateLlm(llm))
        assertEquals("密钥长度不对", OwnKeysRules.validateApiKey("short"))
        assertEquals("密钥只能包含可见 ASCII 字符", OwnKeysRules.validateApiKey("sk 12345678"))
        assertEquals("Anthropic 接口没有 minimal", OwnKeysRules.validateLlm(llm.copy(protocol = "anthropic", reasoningEffort = "minimal")))
        assertTrue(OwnKeysRules.validateBaseUrl("api.example.com") != null)
        val memory = OwnMemoryLlmRequest("https://m.example.com", "sk-87654321", "m2")
        // A memory model without the chat LLM is refused by validate as a whole.
        assertEquals("后台模型要和对话 LLM 一起填写", OwnKeysRules.validate(OwnKeysRequest(memoryLlm = memory)))
        val all = OwnKeysRequest(llm = llm, memoryLlm = memory, tts = OwnTtsRequest("fish-key-1", null))
        // turnOnly keeps llm and memoryLlm and drops tts. It returns null when there is no llm.
        assertEquals(OwnKeysRequest(llm = llm, memoryLlm = memory), OwnKeysRules.turnOnly(all))
        assertNull(OwnKeysRules.turnOnly(OwnKeysRequest(memoryLlm = memory)))
        // callOnly keeps what a call uses, and for this request callServices names llm and tts.
        assertEquals(listOf("llm", "tts"), OwnKeysRules.callServices(OwnKeysRules.callOnly(all)))
        // encode and decode round-trip the full request, and malformed JSON decodes to null
        // instead of throwing.
        assertEquals(all, OwnKeysRules.decode(OwnKeysRules.encode(all)))
        assertNull(OwnKeysRules.decode("{not json"))
    }

    @Test fun giftUpdatesMergeDrawsAndGiving() {
        val state = GiftState(true, 3, 5, listOf(BackpackItem("rose", 1)), resetCards = 2)
        val drawn = GiftUpdates.withDrawn(
            state,
            DrawOutcome(listOf(DrawItem.Gift("tea"), DrawItem.Gift("rose"), DrawItem.ResetCard, DrawItem.Gift("tea")), draws = 0),
        )
        // Worked through: rose 1 plus the drawn rose makes 2, and the two drawn teas add a tea
        // entry of 2. The reset card raises 2 to 3, and draws is taken from the outcome, 0.
        assertEquals(listOf(BackpackItem("rose", 2), BackpackItem("tea", 2)), drawn.backpack)
        assertEquals(3, drawn.resetCards)
        assertEquals(0, drawn.draws)
        val given = GiftUpdates.afterGiving(drawn, "aoi", "rose", GivenGift(left = 0))
        // A left count of 0 removes the rose entry instead of keeping it at zero.
        assertEquals(listOf(BackpackItem("tea", 2)), given.backpack)
    }

    @Test fun sseFramesSurviveSplitChunksAndSkipComments() {
        val decoder = SseDecoder()
        val bytes = ": keep-alive\n\ndata: {\"a\":\"好\"}\r\n\r\ndata: x\ndata: y\n\n".toByteArray()
        val out = mutableListOf<String>()
        // Split inside the multi-byte character and inside the CRLF delimiter.
        for (chunk in listOf(bytes.copyOfRange(0, 25), bytes.copyOfRange(25, 33), bytes.copyOfRange(33, bytes.size))) {
            out += decoder.feed(chunk)
        }
        // The comment frame yields no output, and two data lines in one frame are joined with a
        // newline.
        assertEquals(listOf("{\"a\":\"好\"}", "x\ny"), out)
    }

    @Test fun turnAndCallEventsParseAndDropWhatTheyDoNotKnow() {
        // segment arrives as the string "2" and is still read as 2, while the unknown lang en
        // makes the whole event null.
        assertEquals(TurnEvent.Delta(2, Lang.Ja, "あ"), TurnEventParser.parse("""{"type":"delta","segment":"2","lang":"ja","text":"あ"}"""))
        assertNull(TurnEventParser.parse("""{"type":"delta","segment":0,"lang":"en","text":"a"}"""))
        // An error event with no detail gets a default message.
        assertEquals(TurnEvent.Error("角色暂时无法回复，请稍后再试。"), TurnEventParser.parse("""{"type":"error"}"""))
        val done = TurnEventParser.parse(
            """{"type":"done","message":{"id":5,"role":"assistant","ja":"やあ","zh":"嗨","created_at":"2026-03-14T10:00:00Z"},"ended":{"id":6,"kind":"ended"},"affinity":{"tier":"trust"}}""",
        ) as TurnEvent.Done
        assertEquals(listOf(Segment("やあ", "嗨")), done.message.segments)
        assertEquals(EventKind.Ended, done.ended?.kind)
        assertEquals("trust", done.affinity?.tier)
        // A done event whose message role is user is rejected as null.
        assertNull(TurnEventParser.parse("""{"type":"done","message":{"id":5,"role":"user","created_at":"x"}}"""))
        // reply comes as 3.0 and is read as the whole number 3. A JSON array, not an object,
        // parses to null.
        assertEquals(CallEvent.User("你好", 3), CallEventParser.parse("""{"type":"user","text":"你好","reply":3.0}"""))
        assertEquals(CallEvent.Delta(1, "zh", "嗨"), CallEventParser.parse("""{"type":"delta","segment":1,"lang":"zh","text":"嗨"}"""))
        assertEquals(Instant.parse("2026-03-14T11:00:00Z"), (CallEventParser.parse("""{"type":"ended","cooldown_until":"2026-03-14T11:00:00Z"}""") as CallEvent.Ended).cooldownUntil)
        assertNull(CallEventParser.parse("""[1]"""))
    }

    @Test fun apiErrorsReadTheServersDetailAndFields() {
        // The body gives the detail, retry_at, gifts_closed and code, and the third argument,
        // "30", becomes retryAfterSeconds.
        val e = ApiError.from(429, """{"detail":"今天的对话次数用完了","retry_at":"2026-03-15T00:00:00Z","gifts_closed":true,"code":"used_up"}""", "30")
        assertEquals("今天的对话次数用完了", e.message)
        assertEquals(Instant.parse("2026-03-15T00:00:00Z"), e.retryAt)
        assertEquals(30L, e.retryAfterSeconds)
        assertTrue(e.giftsClosed)
        assertEquals("used_up", e.code)
        // For a 422 list of details, the message is the msg with its "Value error, " prefix
        // removed.
        assertEquals("称呼太长", ApiError.from(422, """{"detail":[{"msg":"Value error, 称呼太长"}]}""").message)
        // A body that is not JSON falls back to a message that carries the status code.
        assertEquals("请求失败（502）", ApiError.from(502, "<html>bad gateway</html>").message)
        // Both cases are 403, so isBanned and isOriginRejected can only be told apart by the
        // detail text.
        assertTrue(ApiError.from(403, """{"detail":"你的账号已被封禁"}""").isBanned)
        assertTrue(ApiError.from(403, """{"detail":"请求来自其他网站"}""").isOriginRejected)
    }

    @Test fun serverUrlsNormalizeOrAreRefused() {
        // Surrounding spaces and the trailing slash are dropped. The query is dropped too, but the
        // port and path are kept.
        assertEquals("https://chat.example.com", ServerUrl.normalize("  https://chat.example.com/ "))
        assertEquals("http://127.0.0.1:8080/base", ServerUrl.normalize("http://127.0.0.1:8080/base/?x=1"))
        // An address without a scheme, or with a scheme other than http or https, normalizes to
        // null.
        assertNull(ServerUrl.normalize("chat.example.com"))
        assertNull(ServerUrl.normalize("ftp://chat.example.com"))
    }
}
