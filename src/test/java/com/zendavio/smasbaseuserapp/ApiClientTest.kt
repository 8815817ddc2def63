/*
 * Drives the shared API client through a bare activity subclass against a backend started for each
 * test, checking how tokens are fetched, stored and dropped, and how failures become error objects
 * and screen messages. Each test builds the activity with Robolectric first, then makes calls
 * whose callbacks write into local variables. It polls with waitFor until a callback has run,
 * because responses arrive asynchronously. Stored tokens are read back from the activity's secure
 * preferences under access_token_1. After pointAppAt, every later call in that test goes to the
 * new address rather than the backend.
 */
package com.zendavio.smasbaseuserapp

import com.sun.net.httpserver.HttpServer
import com.zendavio.smasbaseuserapp.TestSupport.app
import com.zendavio.smasbaseuserapp.TestSupport.pointAppAt
import com.zendavio.smasbaseuserapp.TestSupport.startBackend
import com.zendavio.smasbaseuserapp.TestSupport.waitFor
import com.zendavio.smascorelib.activities.AbstractSMASClientActivity
import com.zendavio.smascorelib.apiCalls.fetchAvailableVehicleByScanCode
import com.zendavio.smascorelib.apiCalls.fetchConfiguration
import com.zendavio.smascorelib.apiCalls.fetchCurrentCustomer
import com.zendavio.smascorelib.entities.AccessToken
import com.zendavio.smascorelib.entities.configuration.Configuration
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.errors.ErrorCode
import com.zendavio.smascorelib.entities.errors.InternalServerError
import com.zendavio.smascorelib.entities.errors.SMASError
import com.zendavio.smascorelib.entities.errors.ServiceNotReachableError
import com.zendavio.smascorelib.entities.errors.WrongUsernameOrPasswordError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.ServerSocket

/** The plainest screen on the API client. */
class ClientActivity : AbstractSMASClientActivity()

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    /**
     * Started when JUnit creates the test instance, which it does once per test method, and
     * stopped in tearDown. Its seed is the reference data that configuration results are compared
     * against.
     */
    private val server = startBackend()
    private lateinit var activity: ClientActivity

    @Before
    fun setUp() {
        // setup() takes the activity through create, start and resume, so it can serve as context
        // for API calls and preferences.
        activity = Robolectric.buildActivity(ClientActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The raw stored value, not a parsed AccessToken, and null when nothing is saved. Tests
     * compare it as a string and search it for a token's text.
     */
    private fun storedToken() = activity.securePreferences.getString("access_token_1", null)

    /**
     * The success and failure callbacks both write the same variable, so the result is either a
     * Configuration or the error object. Callers cast it or compare it by equality to tell which
     * one they got.
     */
    private fun fetchConfiguration(): Any {
        var result: Any? = null
        activity.fetchConfiguration({ result = it }, { result = it })
        waitFor { result != null }
        return result!!
    }

    @Test
    fun anonymousTokenIsFetchedOnceSavedAndReused() {
        val configuration = fetchConfiguration() as Configuration
        assertEquals(server.seed.cities.map { it.id }, configuration.cities!!.map { it.id })
        val token = storedToken()
        assertNotNull(token)

        // The cast makes the test fail at once if the second call returned an error instead.
        fetchConfiguration() as Configuration
        assertEquals(token, storedToken())
    }

    @Test
    fun errorsAreReadAsTheScreensShowThem() {
        // identity server: invalid_grant
        var error: Throwable? = null
        // A wrong password must surface as WrongUsernameOrPasswordError and map to the localized
        // wrong-credentials string.
        activity.fetchAccessToken(activity, {}, { error = it }, "rider@example.com", "wrong")
        waitFor { error != null }
        assertTrue(error is WrongUsernameOrPasswordError)
        assertEquals(app.getString(R.string.identity_server_wrong_credentials_message), activity.getDefaultMessageForError(error!!))

        // SMASError body
        error = null
        // A scan code the seed has no vehicle for gives an SMASError with the VehicleNotFound
        // code. The message shown is the one the server sent, not a local string.
        activity.fetchAvailableVehicleByScanCode("999999", {}, { error = it })
        waitFor { error != null }
        assertEquals(ErrorCode.VehicleNotFound.value, (error as SMASError).errorCode)
        assertEquals("No available vehicle has the scan code 999999", activity.getDefaultMessageForError(error!!))

        // 5xx without an SMASError body
        activity.saveAccessToken(AccessToken("stored", "Bearer", 3600))
        // Port 0 lets the system choose a free port, read back from address.port. A token is saved
        // beforehand so the client has one to send.
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A length of -1 sends headers only, so the client sees a 503 with no SMASError body.
            createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
            start()
        }
        pointAppAt("http://127.0.0.1:${failing.address.port}/")
        // A 5xx without an error body becomes InternalServerError carrying that status, compared
        // by equality.
        assertEquals(InternalServerError(503), fetchConfiguration())
        failing.stop(0)

        // nothing listening
        val closedPort = ServerSocket(0).use { it.localPort }
        // The port came from a socket that was opened and closed at once, so the connection is
        // refused. That must map to ServiceNotReachableError and the general not-reachable
        // message.
        pointAppAt("http://127.0.0.1:$closedPort/")
        val unreachable = fetchConfiguration()
        assertTrue(unreachable is ServiceNotReachableError)
        assertEquals(app.getString(R.string.general_service_not_reachable_message),
                activity.getDefaultMessageForError(unreachable as Throwable))
    }

    @Test
    fun logoutDropsTokenAndLoginSoTheNextCallIsAnonymous() {
        var token: AccessToken? = null
        activity.fetchAccessToken(activity, { token = it }, { throw it }, "rider@example.com", "rider-pass-1")
        waitFor { token != null }
        // Login and token are saved by hand so that fetchCurrentCustomer runs as this customer.
        activity.saveLogin("rider@example.com", "rider-pass-1")
        activity.saveAccessToken(token!!)
        var customer: Customer? = null
        activity.fetchCurrentCustomer({ customer = it }, { throw it })
        waitFor { customer != null }
        assertEquals("rider@example.com", customer!!.email)

        // One logout call must clear the login, the password and the token.
        activity.logout()
        assertFalse(activity.hasLogin())
        assertNull(activity.loadPassword())
        assertNull(storedToken())

        // The next call fetches a fresh anonymous token. It must be stored and must not contain
        // the customer's old token text.
        fetchConfiguration() as Configuration
        assertNotEquals(null, storedToken())
        assertFalse(storedToken()!!.contains(token!!.accessToken))
        var error: Throwable? = null
        activity.fetchCurrentCustomer({ customer = it }, { error = it })
        waitFor { error != null }
        // With only an anonymous token, the customer endpoint refuses, and the server's message is
        // kept on the SMASError.
        assertEquals("A customer's token is required", (error as SMASError).message)
    }
}
