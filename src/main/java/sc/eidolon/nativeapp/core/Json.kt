package sc.eidolon.nativeapp.core

import kotlinx.serialization.json.Json

/** The app's one JSON setup: unknown server fields are skipped, defaults stay unencoded. */
val eidolonJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
    explicitNulls = false
}
