package sc.eidolon.nativeapp.ui.gifts

import java.time.Instant
import sc.eidolon.nativeapp.core.Time
import sc.eidolon.nativeapp.model.GivenGift
import sc.eidolon.nativeapp.model.givenNote

/**
 * Notice line for a completed gift distribution.
 */
private fun givenNotice(name: String, given: GivenGift): String =
    givenNote(name, given, Instant.now(), Time.zone())
