package sc.eidolon.nativeapp

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.data.api.ApiErrorBus
import sc.eidolon.nativeapp.data.api.EidolonApi
import sc.eidolon.nativeapp.data.api.HttpFactory
import sc.eidolon.nativeapp.data.local.AccessStore
import sc.eidolon.nativeapp.data.local.CookieStore
import sc.eidolon.nativeapp.data.local.OutfitStore
import sc.eidolon.nativeapp.data.local.OwnKeysStore
import sc.eidolon.nativeapp.data.local.PreferencesStore
import sc.eidolon.nativeapp.data.local.SecureStore
import sc.eidolon.nativeapp.data.local.ServerState
import sc.eidolon.nativeapp.data.local.ServerStore
import sc.eidolon.nativeapp.data.repo.CharacterRepository
import sc.eidolon.nativeapp.data.repo.ConversationRepository
import sc.eidolon.nativeapp.data.repo.GiftsRepository
import sc.eidolon.nativeapp.data.repo.MemoryRepository
import sc.eidolon.nativeapp.data.repo.OutfitRepository
import sc.eidolon.nativeapp.push.PushController
import sc.eidolon.nativeapp.push.PushNotifier
import sc.eidolon.nativeapp.session.SessionController
import sc.eidolon.nativeapp.ui.call.CallController

/** Composition root — wires the data/domain plumbing for the whole process.
 *  Compose-free: the call controller lives under `ui/call/` (see [newCallController]). */
class AppContainer(context: Context) {
    /**
     * Held as the application context so the stores and controllers built here never keep an
     * Activity alive.
     */
    private val appContext: Context = context.applicationContext

    val secureStore = SecureStore()
    val preferences = PreferencesStore(appContext, secureStore)
    val accessStore = AccessStore(preferences)
    val serverState = ServerState()
    val serverStore = ServerStore(preferences)
    val cookieStore = CookieStore(appContext.getSharedPreferences("eidolon_cookies", Context.MODE_PRIVATE), secureStore)
    val errorBus = ApiErrorBus()
    /**
     * The server URL and access credentials are passed as lambdas, so each request reads the
     * current value and a server switch needs no rebuilt client.
     */
    val http = HttpFactory(appContext, { serverState.url }, cookieStore, errorBus, { accessStore.current() }, { accessStore.currentBasic() })
    val api = EidolonApi(http) { serverState.url }
    val ownKeysStore = OwnKeysStore(preferences, serverState)
    val outfitStore = OutfitStore(preferences, serverState)
    val characters = CharacterRepository(api)
    val outfits = OutfitRepository(api)
    val conversations = ConversationRepository(api)
    val memories = MemoryRepository(api)
    val gifts = GiftsRepository(api)
    /**
     * Built after every store it reads from, since Kotlin runs property initializers in
     * declaration order.
     */
    val session = SessionController(api, serverStore, preferences, cookieStore, ownKeysStore, serverState)
    val pushNotifier = PushNotifier(appContext)
    val push = PushController(appContext, session, preferences)

    /** Character id requested through an intent extra (consumed by the app shell). */
    val pendingChat = MutableStateFlow<String?>(null)
    /** One-shot code from an `eidolon://auth` deep link (consumed by the sign-in screen). */
    val pendingAuthCode = MutableStateFlow<String?>(null)
    /** Error message when an `eidolon://auth` round trip came back with an error. */
    val authError = MutableStateFlow<String?>(null)

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; the scope is
     * never cancelled, so it lives as long as the process.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun newCallController(): CallController =
        CallController(appContext, api, preferences, ownKeysStore, cookieStore, serverState, accessStore)

    /**
     * Runs after every property above is initialized, so session already exists when the listener
     * is attached.
     */
    init {
        errorBus.listener = { session.onError(it) }
    }

    /**
     * Kept out of init so the caller can finish other setup before any background restore begins.
     */
    fun start() {
        appScope.launch {
            // Load the persisted access identity before the session is restored.
            accessStore.load()
            // Runs after load() in the same coroutine, so bootstrap sees the persisted identity.
            session.bootstrap()  // try to restore the API session
        }
    }
}
