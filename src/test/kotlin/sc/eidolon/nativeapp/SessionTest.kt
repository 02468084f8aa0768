package sc.eidolon.nativeapp

import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sc.eidolon.nativeapp.session.SessionState

/** SessionController's state machine against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val server = startServer()
    /**
     * These are getters, so the session and its state are read again on every access rather than
     * captured once.
     */
    private val session get() = container.session
    private val state get() = session.state.value

    @Before fun freshApp() = forgetEarlierTests()

    @After fun stop() = server.stop()

    @Test fun signsInByDevLoginAndByTheOAuthCodeConsentsAndBootstraps() = runBlocking {
        ready()
        session.bootstrap()
        assertEquals(SessionState.NoServer, state)
        // An ftp address has to be refused.
        assertTrue(session.useServer("ftp://nowhere").isFailure)
        session.useServer(server.url + "/").getOrThrow()
        assertEquals(SessionState.SignedOut, state)
        // Dev login leaves the session in NeedsConsent, not SignedIn, until consent succeeds.
        session.signInDev("葵的制作人").getOrThrow()
        assertEquals(SessionState.NeedsConsent, state)
        session.consent().getOrThrow()
        assertEquals("葵的制作人", (state as SessionState.SignedIn).account.name)
        // A restart restores the session from the stored server and cookie.
        session.bootstrap()
        assertTrue(state is SessionState.SignedIn)

        session.logout().getOrThrow()
        assertEquals(SessionState.SignedOut, state)
        // The provider stand-in redirects back to the app with a one-time code.
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url("${server.url}/api/auth/github/start?mobile=1").build()).execute()
        // The code is everything after "code=" in the redirect target.
        val code = redirect.header("Location")!!.substringAfter("code=")
        session.exchangeMobileSignIn(code).getOrThrow()
        assertEquals(SessionState.NeedsConsent, state)
        session.consent().getOrThrow()
        assertEquals("github-user", (state as SessionState.SignedIn).account.name)
        session.logout()
        // A code that was already exchanged must fail the second time, even after a logout.
        assertTrue(session.exchangeMobileSignIn(code).isFailure)
    }

    @Test fun bannedUnauthorizedUnreachableAndRetriedServers() = runBlocking {
        signIn(server, "封禁的人")
        server.ban("封禁的人")
        session.bootstrap()
        // The ban is found on bootstrap, and its message is kept in the Banned state.
        assertEquals("你的账号已被封禁", (state as SessionState.Banned).message)

        signIn(server, "另一个人")
        // Signed out everywhere from another device: the next call's 401 signs the app out.
        val http = OkHttpClient()
        val login = http.newCall(
            Request.Builder().url("${server.url}/api/auth/dev-login")
                .post("""{"name":"另一个人"}""".toRequestBody("application/json".toMediaType())).build(),
        ).execute()
        // The part before the first ';' is the cookie's name=value, without its attributes.
        val cookie = login.header("Set-Cookie")!!.substringBefore(';')
        http.newCall(
            Request.Builder().url("${server.url}/api/account/logout-everywhere").header("Cookie", cookie)
                .post("".toRequestBody(null)).build(),
        ).execute().close()
        // The app's own next call fails and also drops the state to SignedOut.
        assertTrue(runCatching { container.api.latestConversations() }.isFailure)
        assertEquals(SessionState.SignedOut, state)

        server.stop()
        val other = startServer()
        session.useServer(other.url).getOrThrow()

        // Two 503s are retried through; three are not, and the server in use stays.
        other.down["/api/health"] = 2
        session.useServer(other.url).getOrThrow()
        other.down["/api/health"] = 3
        assertTrue(session.useServer(server.url).isFailure)
        // The failed switch leaves the server in use unchanged.
        assertEquals(other.url, container.serverState.url)

        other.stop()
        session.bootstrap()
        // With the server in use stopped, bootstrap lands in Unavailable rather than SignedOut.
        assertTrue(state is SessionState.Unavailable)
    }
}
