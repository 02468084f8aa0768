/*
 * Turns API wire objects into the app's domain models, mostly field for field. Timestamps go
 * through Time.parseInstant. When it yields nothing, most mappers fall back to Instant.EPOCH,
 * message previews use a supplied fallback time, and affinity cooldowns stay null. Message, event
 * and reach-out rows become Recorded cases for a restored transcript. Status strings become enums.
 * Outfit-list URLs are resolved against the list's own URL.
 */
package sc.eidolon.nativeapp.data.api

import java.net.URI
import java.time.Instant
import sc.eidolon.nativeapp.core.Time
import sc.eidolon.nativeapp.model.Account
import sc.eidolon.nativeapp.model.AffinityChange
import sc.eidolon.nativeapp.model.AffinityStatus
import sc.eidolon.nativeapp.model.CallIceServer
import sc.eidolon.nativeapp.model.CallSetup
import sc.eidolon.nativeapp.model.Character
import sc.eidolon.nativeapp.model.CharacterStats
import sc.eidolon.nativeapp.model.Conversation
import sc.eidolon.nativeapp.model.EventKind
import sc.eidolon.nativeapp.model.LastPreview
import sc.eidolon.nativeapp.model.LatestConversation
import sc.eidolon.nativeapp.model.Memory
import sc.eidolon.nativeapp.model.Outfit
import sc.eidolon.nativeapp.model.OutfitCard
import sc.eidolon.nativeapp.model.Photo
import sc.eidolon.nativeapp.model.PhotoStatus
import sc.eidolon.nativeapp.model.ProducerProfile
import sc.eidolon.nativeapp.model.ReachOutModel
import sc.eidolon.nativeapp.model.Recorded
import sc.eidolon.nativeapp.model.Segment
import sc.eidolon.nativeapp.model.SignInMethod
import sc.eidolon.nativeapp.model.Stand
import sc.eidolon.nativeapp.model.Stats
import sc.eidolon.nativeapp.model.StatsAchievements
import sc.eidolon.nativeapp.model.StatsCalls
import sc.eidolon.nativeapp.model.StatsGiftMost
import sc.eidolon.nativeapp.model.StatsGifts
import sc.eidolon.nativeapp.model.StatsHeatmap
import sc.eidolon.nativeapp.model.StatsRange
import sc.eidolon.nativeapp.model.StatsTier
import sc.eidolon.nativeapp.model.StatsVisits

// Wire-shape -> domain-model mappers.

fun CharacterDto.toDomain() = Character(
    id = id, name = name, intro = intro, color = color, avatarUrl = avatarUrl,
    nameZh = nameZh, nameKana = nameKana, nameRomaji = nameRomaji, unit = unit,
    unitReading = unitReading, unitOrder = unitOrder, idolId = idolId,
    backgroundUrl = backgroundUrl, callOpenerJa = callOpener?.ja,
    callOpenerZh = callOpener?.subtitle, callOpenerAudioUrl = callOpener?.audioUrl,
    greetingJa = greeting?.ja, greetingZh = greeting?.subtitle,
    greetingAudioUrl = greeting?.audioUrl, stand = stand?.toDomain(),
)

/**
 * The stand's default outfit keeps its URLs exactly as sent; only entries reached through an
 * outfit list get base-URL resolution.
 */
fun StandDto.toDomain() = Stand(defaultOutfit = defaultOutfit.toDomain(), outfitsUrl = outfitsUrl)

fun OutfitDto.toDomain() = Outfit(id = id, url = url, thumbnail = thumbnail)

// An outfit-list entry's URLs are relative to the list's URL; resolve them against it.
private fun OutfitDto.toDomainResolved(base: String) = Outfit(
    id = id, url = URI(base).resolve(url).toString(),
    thumbnail = thumbnail?.let { URI(base).resolve(it).toString() },
)

/**
 * URI.resolve keeps absolute entry URLs unchanged and resolves relative ones against the list
 * URL's directory, so "a.png" under ".../outfits/list.json" becomes ".../outfits/a.png". A
 * malformed list URL makes the URI constructor throw. Cards with no everyday or stage outfit keep
 * null there.
 */
fun OutfitListDto.toDomain(listUrl: String) = cards.map {
    OutfitCard(id = it.id, name = it.name, type = it.type,
        everyday = it.everyday?.toDomainResolved(listUrl), stage = it.stage?.toDomainResolved(listUrl))
}

fun AffinityDto.toDomain() =
    AffinityChange(up = up, tierChanged = tierChanged, tier = tier, cooldown = cooldown, thawed = thawed)

/**
 * Only the exact strings "ready" and "failed" are recognised; anything else, including other
 * casings or unknown values, maps to Pending.
 */
fun PhotoDto.toDomain() = Photo(
    id = id, status = when (status) { "ready" -> PhotoStatus.Ready; "failed" -> PhotoStatus.Failed; else -> PhotoStatus.Pending },
    reason = reason,
)

/**
 * There is no EPOCH fallback here, so an absent or unparseable cooldown time reaches
 * AffinityStatus as null.
 */
fun AffinityStatusDto.toDomain() =
    AffinityStatus(tier = tier, cooldownUntil = Time.parseInstant(cooldownUntil))

/**
 * The fallback covers a message whose own createdAt cannot be parsed; the conversation mappers
 * below pass the conversation's creation time.
 */
fun LastMessageDto.toPreview(fallbackAt: Instant): LastPreview {
    val at = Time.parseInstant(createdAt) ?: fallbackAt
    // An event row (`event` type or a known wire `kind`) previews as the event only.
    val eventKind = EventKind.fromWire(kind)
    // This builds a plain message preview only when both tests fail. A row typed "event" with an
    // unrecognised kind becomes an event preview with a null eventKind. Event previews drop all
    // text, photo and reach-out fields. The `== true` checks turn null flags into false.
    return if (type != "event" && eventKind == null) LastPreview(
        at = at,
        role = role,
        text = text, ja = ja, zh = zh,
        photo = photo == true,
        reachOut = reachOut == true,
    ) else LastPreview(
        at = at,
        eventKind = eventKind,
        giftName = giftName,
    )
}

/**
 * createdAt is parsed twice, once for the conversation and once as the preview fallback. An
 * unparseable time therefore dates both to EPOCH.
 */
fun LatestConversationDto.toDomain() = LatestConversation(
    characterId = characterId, conversationId = conversationId,
    createdAt = Time.parseInstant(createdAt) ?: Instant.EPOCH,
    lastMessage = lastMessage?.toPreview(Time.parseInstant(createdAt) ?: Instant.EPOCH),
    unseenReachOut = unseenReachOut,
)

fun ConversationDto.toDomain() = Conversation(
    id = id, characterId = characterId,
    createdAt = Time.parseInstant(createdAt) ?: Instant.EPOCH,
    title = title,
    lastMessage = lastMessage?.toPreview(Time.parseInstant(createdAt) ?: Instant.EPOCH),
    ended = ended,
)

/**
 * Each sign-in method is copied into a domain SignInMethod in the same order; the remaining
 * account flags pass through unchanged.
 */
fun AccountDto.toDomain() = Account(
    id = id, name = name,
    signInMethods = signInMethods.map { SignInMethod(provider = it.provider, displayName = it.displayName, email = it.email) },
    isAdmin = isAdmin, exemptingKeys = exemptingKeys, reachOuts = reachOuts, sponsorVersion = sponsorVersion,
)

fun MemoryDto.toDomain() = Memory(
    id = id, text = text, sourceCharacterId = sourceCharacterId,
    sourceCharacterName = sourceCharacterName,
    createdAt = Time.parseInstant(createdAt) ?: Instant.EPOCH,
    superseded = superseded,
)

// A restored conversation's history: the wire's per-message shape → `Recorded`
// — message text from `ja/zh`, segments from the persisted array.
fun MessageDto.toRecorded(): Recorded {
    val at = Time.parseInstant(createdAt) ?: Instant.EPOCH
    // User rows keep only their text, with null text becoming an empty string; segments, affinity
    // and photo are ignored for them.
    if (role == "user") return Recorded.UserMessage(id = id, text = text ?: "", at = at)
    // When the server sent no segments, one segment is built from the whole ja/zh text. A
    // character message therefore always has at least one segment, even if both texts are empty.
    val segs = segments.ifEmpty { listOf(SegmentDto(ja = ja ?: "", zh = zh ?: "")) }
        .map { Segment(ja = it.ja, zh = it.zh) }
    return Recorded.CharacterMessage(
        id = id, ja = ja ?: "", zh = zh ?: "", segments = segs, at = at,
        affinity = affinity?.toDomain(), photo = photo?.toDomain(),
    )
}

// A conversation event: the wire's kind + time + optional gift + affinity rides into the
// transcript as its Recorded case — unknown kinds drop out.
fun EventDto.toRecorded(): Recorded.ConversationEvent? {
    // A kind that EventKind.fromWire does not recognise returns null here before any other field
    // is read.
    val eventKind = EventKind.fromWire(kind) ?: return null
    return Recorded.ConversationEvent(
        id = id,
        kind = eventKind,
        at = Time.parseInstant(createdAt) ?: Instant.EPOCH,
        giftName = giftName,
        giftId = giftId,
        affinity = affinity?.toDomain(),
    )
}

/**
 * Unlike character messages, reach-outs have no segment fallback, so an empty wire list stays
 * empty.
 */
fun ReachOutDto.toRecorded() = Recorded.ReachOut(
    id = id, ja = ja, zh = zh,
    segments = segments.map { Segment(ja = it.ja, zh = it.zh) },
    at = Time.parseInstant(createdAt) ?: Instant.EPOCH,
)

fun ReachOutModelDto.toDomain() = ReachOutModel(
    configured = configured, baseUrl = baseUrl, model = model, protocol = protocol, last4 = last4,
)

fun ProfileDto.toDomain() = ProducerProfile(
    formOfAddress = formOfAddress, gender = gender, timezone = timezone,
    birthdayMonth = birthday?.month, birthdayDay = birthday?.day,
)

/**
 * The ICE servers map one-to-one in order; their credentials are copied unchanged.
 */
fun CallSetupDto.toDomain() = CallSetup(
    iceServers = iceServers.map {
        CallIceServer(urls = it.urls, username = it.username, credential = it.credential)
    },
    maxCallSeconds = maxCallSeconds, callExempt = callExempt,
)

// -- Stats ----------------------------------------------------------------------

fun StatsDto.toDomain() = Stats(
    daysKnown = daysKnown,
    visits = StatsVisits(current = visits.current, longest = visits.longest),
    allHours = allHours,
    heatmap = StatsHeatmap(from = heatmap.from, counts = heatmap.counts),
    affinity = affinity?.map { StatsTier(tier = it.tier, characters = it.characters) },
    achievements = achievements?.let {
        // Absent achievements map to null rather than an empty object. Likewise, a null affinity
        // list above stays null instead of becoming empty.
        StatsAchievements(stages = it.stages, complete = it.complete)
    },
    range = StatsRange(
        span = range.span, turns = range.turns, byHour = range.byHour,
        characters = range.characters.map {
            // Per-character range stats keep the wire order of range.characters.
            CharacterStats(characterId = it.characterId, turns = it.turns,
                daysKnown = it.daysKnown, callSeconds = it.callSeconds)
        },
        calls = StatsCalls(count = range.calls.count, seconds = range.calls.seconds),
        gifts = range.gifts?.let {
            // Gifts and their nested most-given entry each stay null when absent, so a gifts
            // object can exist without a most value.
            StatsGifts(
                given = it.given, liked = it.liked,
                most = it.most?.let { m -> StatsGiftMost(characterId = m.characterId, given = m.given) },
            )
        },
    ),
)
