/*
 * Drives the BackendServer stub through real HTTP calls with the JDK HttpClient and checks the
 * status codes and parsed bodies at each step. call sends a request with the current token and
 * returns the status and body unchecked; ok also requires a 2xx status; login posts the
 * form-encoded token request; read parses replies with backendGson. The single test is one ordered
 * scenario, and each step relies on the server state and the token left by the steps before it.
 */
package com.zendavio.backendstub

import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.zendavio.smascorelib.entities.ListData
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.CustomerStatus
import com.zendavio.smascorelib.entities.rental.CurrentRental
import com.zendavio.smascorelib.entities.rental.CurrentRentalStatus
import com.zendavio.smascorelib.entities.rental.FinishedRental
import com.zendavio.smascorelib.entities.rental.FinishedRentalStatus
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A new user's path over HTTP: register, log in, list vehicles, rent, ride, park, finish, list rentals. */
class BackendServerTest {

    /**
     * JUnit creates a new instance for each test method, so each test starts its own server and
     * stops it in stop.
     */
    private val server = BackendServer().start()
    private val client = HttpClient.newHttpClient()
    /**
     * Null means no Authorization header is sent; each login result replaces it for all later
     * calls.
     */
    private var token: String? = null

    @After
    fun stop() = server.stop()

    private fun call(method: String, path: String, body: String? = null, form: Boolean = false): Pair<Int, String> {
        val request = HttpRequest.newBuilder(URI.create(server.baseUrl + path))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", if (form) "application/x-www-form-urlencoded" else "application/json")
        token?.let { request.header("Authorization", "Bearer $it") }
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to response.body()
    }

    private fun ok(method: String, path: String, body: String? = null): String {
        val (status, text) = call(method, path, body)
        assertTrue("$method $path gave $status $text", status in 200..299)
        return text
    }

    /**
     * Only the user name is URL-encoded; the passwords used here contain no characters that would
     * need it.
     */
    private fun login(grant: String, user: String = "", password: String = ""): Pair<Int, String> = call("POST", "connect/token",
        "grant_type=$grant&audience=a&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET" +
                "&username=${URLEncoder.encode(user, "UTF-8")}&password=$password", form = true)

    private fun tokenOf(response: Pair<Int, String>) = JsonParser.parseString(response.second).asJsonObject["access_token"].asString

    /**
     * The reified TypeToken keeps the generic arguments, so read<ListData<AvailableVehicle>>
     * yields typed items.
     */
    private inline fun <reified T> read(text: String): T = backendGson.fromJson(text, object : TypeToken<T>() {}.type)

    @Test
    fun newUserRegistersRentsAndFinishes() {
        // There is no token yet, so the API answers 401.
        assertEquals(401, call("GET", "api/configuration").first)
        token = tokenOf(login("client_credentials"))
        // A client_credentials token is not enough for customer endpoints.
        assertEquals(401, call("GET", "api/my/customer").first)
        ok("POST", "api/customers", """{"email":"nina@example.com","password":"pw-1","receive_marketing_messages":false,"registration_city":{"id":"berlin"}}""")
        assertEquals(409, call("POST", "api/customers", """{"email":"nina@example.com","password":"x"}""").first)

        val wrong = login("password", "nina@example.com", "nope")
        assertEquals(400, wrong.first)
        // A wrong password gives 400 with the invalid_grant error.
        assertTrue(wrong.second.contains("\"invalid_grant\""))
        token = tokenOf(login("password", "nina@example.com", "pw-1"))

        ok("PATCH", "api/my/customer", """{"gender":"FEMALE","first_name":"Nina","last_name":"New","mobile_number":"+4915100000000"}""")
        ok("PATCH", "api/my/customer", """{"address_street":"Torstr","address_house_number":"5","address_zip":"10119","address_city":"Berlin","address_country_code":"DE"}""")
        ok("POST", "api/my/customer/payment/stripe", """{"token":"tok_visa_11_2030_1881_a1b2c3"}""")
        ok("POST", "api/my/customer/actions/ixsafen-check")
        var customer = read<Customer>(ok("GET", "api/my/customer"))
        // The customer is still in registration: the email is unconfirmed and the licence check is
        // pending.
        assertEquals(CustomerStatus.IN_REGISTRATION, customer.status)
        assertTrue(customer.isDrivingLicenseCheckPendingAndEmailUnconfirmed())
        // The confirmation token is taken straight from the server's customer record.
        ok("GET", "api/customers/confirm-email?token=" + server.customer("nina@example.com")!!.emailConfirmToken)
        // Once the email is confirmed and this check comes back clear, the customer reads as
        // activated.
        ok("POST", "api/webhooks/ixsafen", """{"applicant_id":"${customer.ixsafen!!.applicantId}","result":"clear"}""")
        customer = read(ok("GET", "api/my/customer"))
        assertEquals(CustomerStatus.ACTIVATED, customer.status)

        // The bounds are two corner points joined by a bar, URL-encoded.
        val vehicles = read<ListData<AvailableVehicle>>(ok("GET", "api/available-vehicles?bounds=" +
                URLEncoder.encode("52.50,13.37|52.53,13.42", "UTF-8")))
        assertEquals(listOf("v-berlin-1", "v-berlin-2", "v-berlin-3"), vehicles.data.map { it.id })
        // Before renting there is no current rental, so the answer is 404.
        assertEquals(404, call("GET", "api/my/current-rental").first)

        var rental = read<CurrentRental>(ok("POST", "api/my/rentals", """{"vehicle_id":"v-berlin-1"}"""))
        assertEquals(CurrentRentalStatus.RESERVED, rental.status)
        // The reservation must end in the future.
        assertTrue(rental.reservedUntil.isAfterNow)
        val refused = call("PATCH", "api/my/current-rental", """{"status":"PARKING"}""")
        assertEquals(400, refused.first)
        // Going straight from RESERVED to PARKING is refused with error code 16.
        assertTrue(refused.second.contains("\"error_code\":16"))
        // Riding, then parking, then riding again; each PATCH returns the rental in its new state.
        for (next in listOf(CurrentRentalStatus.RIDING, CurrentRentalStatus.PARKING, CurrentRentalStatus.RIDING)) {
            rental = read(ok("PATCH", "api/my/current-rental", """{"status":"$next"}"""))
            assertEquals(next, rental.status)
        }
        // Setting the status to successful ends the rental, and the reply is a finished rental.
        val finished = read<FinishedRental>(ok("PATCH", "api/my/current-rental", """{"status":"successful"}"""))
        assertEquals(FinishedRentalStatus.SUCCESSFUL, finished.status)
        val price = finished.price!!
        assertTrue(price.totalPrice!! >= 1.0) // the unlock fee and each begun minute
        // Locale.ROOT fixes the dot as the decimal separator, so a total of 1.5 must read €1.50.
        assertEquals(String.format(java.util.Locale.ROOT, "€%.2f", price.totalPrice), price.formattedTotalPrice)

        val rentals = read<ListData<FinishedRental>>(ok("GET", "api/my/rentals?limit=20&offset=0&sort=-first_riding_at&status=SUCCESSFUL"))
        assertEquals(1, rentals.total)
        // single() also fails when the page holds more or fewer than one rental.
        assertEquals(finished.id, rentals.data.single().id)
    }

    /**
     * List equality is order-sensitive, so the reasons must arrive in exactly this order.
     */
    private fun Customer.isDrivingLicenseCheckPendingAndEmailUnconfirmed() = registrationIncompleteReasonsRaw ==
            listOf("DRIVERS_LICENSE_CHECK_STATUS_PENDING", "EMAIL_CONFIRMATION_MISSING")
}
