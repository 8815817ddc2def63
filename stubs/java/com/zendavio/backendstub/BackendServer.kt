// Stand-in for the app's backend: the user-app API (InstaFleetUserAppApi) and the identity server's
// token endpoint (AuthApi), as a small HTTP server on loopback (not served by any registry; written
// from this app's callers). State lives in memory, loaded from stubs/backend/seed.json; every answer is
// computed from that state and the request.
package com.zendavio.backendstub

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zendavio.smascorelib.entities.ListData
import com.zendavio.smascorelib.entities.city.BoundingBox
import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.configuration.Configuration
import com.zendavio.smascorelib.entities.configuration.ScanCode
import com.zendavio.smascorelib.entities.customer.AmountWrapper
import com.zendavio.smascorelib.entities.customer.Credit
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.CustomerIxsafen
import com.zendavio.smascorelib.entities.customer.CustomerStatistics
import com.zendavio.smascorelib.entities.customer.payment.CreditCard
import com.zendavio.smascorelib.entities.customer.payment.CustomerPayment
import com.zendavio.smascorelib.entities.customer.payment.Paytm
import com.zendavio.smascorelib.entities.customer.payment.Stripe
import com.zendavio.smascorelib.entities.errors.ErrorCode
import com.zendavio.smascorelib.entities.general.BasicPosition
import com.zendavio.smascorelib.entities.general.Currency
import com.zendavio.smascorelib.entities.rental.CurrentRental
import com.zendavio.smascorelib.entities.rental.FinishedRental
import com.zendavio.smascorelib.entities.rental.PossibleActions
import com.zendavio.smascorelib.entities.rental.RentalPrice
import com.zendavio.smascorelib.entities.rental.tutorial.TutorialStep
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import com.zendavio.smascorelib.entities.vehicle.Position
import com.zendavio.smascorelib.entities.vehicle.RentalVehicle
import com.zendavio.smascorelib.utils.DateTimeTypeConverter
import org.joda.time.DateTime
import org.joda.time.Seconds
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.math.ceil
import kotlin.math.round

// The same settings as SMASClientApplication.createGson() (snake_case names, nulls written, DateTime
// as ISO strings), so the app reads what this server writes.
val backendGson = GsonBuilder()
    .serializeNulls()
    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
    .registerTypeAdapter(DateTime::class.java, DateTimeTypeConverter())
    .create()

// SEED AND STATE (snake_case in seed.json)

class Tariff(
    var currencyCode: String = "EUR", var currencySymbol: String = "€", var unlockFee: Double = 0.0,
    var ridingPerMinute: Double = 0.0, var parkingPerMinute: Double = 0.0
)

class CitySeed(
    var id: String = "", var name: String? = null, var iconUrl: String? = null,
    var registrationFee: AmountWrapper? = null, var creditAmount: AmountWrapper? = null,
    var markerPosition: BasicPosition? = null, var boundingBox: BoundingBox? = null,
    var businessAreaUpdatedAt: DateTime? = null, var timeZone: String = "UTC",
    var reservationMinutes: Int = 15, var tariff: Tariff = Tariff(),
    var endRentalChecklist: MutableList<String> = mutableListOf(),
    var tutorial: MutableList<TutorialStep> = mutableListOf(), var businessArea: JsonObject? = null
) {
    fun toCity(since: DateTime) = City(id, name, iconUrl, registrationFee, creditAmount, markerPosition!!,
        boundingBox!!, businessAreaUpdatedAt ?: since, timeZone)
}

/** problems: lowercase ChangeRentalStatusProblem names the vehicle reports (e.g. "ignition_on"). */
class VehicleRecord(
    var id: String = "", var cityId: String = "", var licensePlate: String = "", var formattedName: String? = null,
    var imageUrl: String? = null, var scanCode: String = "", var stateOfCharge: Int = 100,
    var latitude: Double = 0.0, var longitude: Double = 0.0, var formattedAddress: String? = null,
    var quickStart: Boolean = true, var reserve: Boolean = true, var findMe: Boolean = true, var park: Boolean = true,
    var problems: MutableList<String> = mutableListOf(), var findMeCount: Int = 0
) {
    fun position() = Position(latitude, longitude, formattedAddress)
}

class RegistrationCodeSeed(var code: String = "", var publicText: String? = null, var creditAmount: Double = 0.0)

class CreditGrant(var amount: Double = 0.0, var currencyCode: String = "EUR", var currencySymbol: String = "€",
                  var expiresAt: DateTime? = null)

/**
 * licenceCheck: NOT_YET_TRIGGERED, PENDING, CLEAR or FAILED. paymentMethod: STRIPE, PAYTM or null.
 * suspensionReasons: SuspensionReason names; any makes the customer SUSPENDED.
 */
class CustomerRecord(
    var id: String = "", var email: String = "", var password: String = "",
    var firstName: String? = null, var lastName: String? = null, var gender: String? = null, var mobileNumber: String? = null,
    var addressStreet: String? = null, var addressHouseNumber: String? = null, var addressZip: String? = null,
    var addressCity: String? = null, var addressCountry: String? = null, var addressAdditionalLine: String? = null,
    var registrationCityId: String? = null, var receiveMarketingMessages: Boolean = false,
    var emailConfirmed: Boolean = false, var emailConfirmToken: String? = null, var resetPasswordToken: String? = null,
    var registrationCode: String? = null, var paymentMethod: String? = null, var card: CreditCard? = null,
    var paytmNumber: String? = null, var paytmPendingNumber: String? = null, var paytmOtp: String? = null,
    var licenceCheck: String = "NOT_YET_TRIGGERED", var applicantId: String? = null,
    var suspensionReasons: MutableList<String> = mutableListOf(), var credits: MutableList<CreditGrant> = mutableListOf(),
    var referralCode: String? = null, var createdAt: DateTime? = null, var updatedAt: DateTime? = null,
    var registrationCompleteSince: DateTime? = null
)

class Seed(
    var clientId: String = "", var clientSecret: String = "", var tokenLifetimeSeconds: Int = 3600,
    var scanCode: ScanCode? = null, var registrationSteps: MutableList<String> = mutableListOf(),
    var stripePublicKey: String? = null, var ixsafen: JsonObject = JsonObject(),
    var cities: MutableList<CitySeed> = mutableListOf(), var vehicles: MutableList<VehicleRecord> = mutableListOf(),
    var registrationCodes: MutableList<RegistrationCodeSeed> = mutableListOf(),
    var customers: MutableList<CustomerRecord> = mutableListOf()
)

/** status: RESERVED, RIDING, PARKING (current) or SUCCESSFUL, CANCELED (finished). */
class RentalRecord(
    val id: String, val email: String, val vehicleId: String, val cityId: String, var status: String,
    val createdAt: DateTime, var reservedUntil: DateTime, val pickUpPosition: Position,
    var firstRidingAt: DateTime? = null, var firstRidingPosition: Position? = null,
    var ridingSeconds: Int = 0, var parkingSeconds: Int = 0, var segmentStart: DateTime = createdAt,
    var finishedAt: DateTime? = null, var finishedPosition: Position? = null, var drivenDistance: Double = 0.0,
    var totalPrice: Double? = null, var actualPrice: Double? = null, var noShow: Boolean = false
) {
    val isCurrent get() = status in CURRENT
    companion object { val CURRENT = setOf("RESERVED", "RIDING", "PARKING") }
}

private class Token(val email: String?, val expiresAt: DateTime)

private class Req(val method: String, val path: String, val query: Map<String, String>, val body: String,
                  val auth: String?)

private class Resp(val status: Int, val body: String?, val type: String = "application/json; charset=utf-8")

/** An error answer: its HTTP status and body (an SMASError or an identity server error). */
class ApiError(val status: Int, val body: String) : RuntimeException(body)

fun smasError(status: Int, code: ErrorCode, message: String, finishing: List<String>? = null,
              parking: List<String>? = null) = ApiError(status, backendGson.toJson(mapOf(
    "error_code" to code.value, "message" to message, "finishing_problems" to finishing, "parking_problems" to parking)))

class BackendServer(seedFile: File = File("stubs/backend/seed.json")) {

    /** The seed as loaded, and the live state: tests and runs may add cities, vehicles, codes or steps. */
    val seed: Seed = backendGson.fromJson(seedFile.readText(), Seed::class.java)
    private val customers = LinkedHashMap<String, CustomerRecord>()
    private val rentals = mutableListOf<RentalRecord>()
    private val tokens = HashMap<String, Token>()
    private val lock = Any()
    private val random = SecureRandom()
    private val startedAt = DateTime.now()
    private var nextId = 1
    private var server: HttpServer? = null

    init {
        seed.customers.forEach { customers[it.email.lowercase()] = it }
    }

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}/"

    fun start(port: Int = 0): BackendServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // STATE ACCESSORS FOR TESTS AND RUNS

    fun paytmOtp(email: String): String? = synchronized(lock) { customers[email.lowercase()]?.paytmOtp }

    fun customer(email: String): CustomerRecord? = synchronized(lock) { customers[email.lowercase()] }

    fun updateCustomer(email: String, change: (CustomerRecord) -> Unit) = synchronized(lock) {
        change(customers[email.lowercase()] ?: throw IllegalArgumentException("no customer $email"))
    }

    fun updateVehicle(id: String, change: (VehicleRecord) -> Unit) = synchronized(lock) {
        change(seed.vehicles.first { it.id == id })
    }

    /** Ends the customer's current rental as if it ended elsewhere (support, another device). */
    fun finishCurrentRentalOf(email: String) = synchronized(lock) {
        currentRental(email.lowercase())?.let { finish(it, if (it.status == "RESERVED") "CANCELED" else "SUCCESSFUL") }
    }

    // HTTP

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split("=", limit = 2) + "")
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val req = Req(ex.requestMethod.uppercase(), ex.requestURI.path.trimStart('/'), query,
                ex.requestBody.readBytes().toString(Charsets.UTF_8), ex.requestHeaders.getFirst("Authorization"))
            synchronized(lock) { expireReservations(); route(req) }
        } catch (e: ApiError) {
            Resp(e.status, e.body)
        } catch (e: Exception) {
            e.printStackTrace()
            Resp(500, backendGson.toJson(mapOf("error_code" to 0, "message" to e.toString())))
        }
        val bytes = resp.body?.toByteArray(Charsets.UTF_8)
        if (bytes != null) ex.responseHeaders.add("Content-Type", resp.type)
        ex.sendResponseHeaders(resp.status, if (bytes == null) -1 else bytes.size.toLong())
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }

    private fun json(value: Any?, status: Int = 200) = Resp(status, backendGson.toJson(value))

    private fun route(r: Req): Resp {
        val p = r.path
        if (r.method == "POST" && p == "connect/token") return token(r)
        if (r.method == "GET" && p == "api/customers/confirm-email") return confirmEmail(r.query["token"])
        if (r.method == "POST" && p == "api/webhooks/ixsafen") return ixsafenWebhook(body(r))
        requireToken(r)
        val c = if (p.startsWith("api/my/")) requireCustomer(r) else null
        return when {
            r.method == "GET" && p == "api/configuration" -> json(Configuration(
                seed.scanCode ?: ScanCode(null, false), seed.cities.map { it.toCity(startedAt) }))
            r.method == "GET" && p == "api/configuration/registration" -> json(mapOf("steps" to seed.registrationSteps))
            r.method == "GET" && p == "api/configuration/stripe" -> json(mapOf("public_key" to seed.stripePublicKey))
            r.method == "GET" && p == "api/configuration/ixsafen" -> json(seed.ixsafen)
            r.method == "GET" && p == "api/business-area" -> businessArea(r.query["city_id"])
            r.method == "GET" && p == "api/available-vehicles" -> availableVehicles(r.query["bounds"])
            r.method == "GET" && p.startsWith("api/available-vehicles/") -> vehicleByScanCode(p.removePrefix("api/available-vehicles/"))
            r.method == "POST" && p.matches(Regex("api/vehicles/[^/]+/device/actions/find-me")) -> findMe(p.split("/")[2])
            r.method == "POST" && p == "api/customers" -> createCustomer(body(r))
            r.method == "POST" && p == "api/customers/send-reset-password-email" -> resetPassword(body(r))
            c == null -> throw smasError(404, ErrorCode.RequestValidationFailed, "Unknown resource ${r.method} /$p")
            r.method == "GET" && p == "api/my/customer" -> json(customerJson(c))
            r.method == "PATCH" && p == "api/my/customer" -> patchCustomer(c, body(r))
            r.method == "POST" && p == "api/my/customer/actions/resend-email" -> resendEmail(c, body(r))
            r.method == "POST" && p == "api/my/customer/actions/redeem-registration-code" -> redeem(c, body(r))
            r.method == "POST" && p == "api/my/customer/actions/ixsafen-check" -> ixsafenCheck(c)
            r.method == "POST" && p == "api/my/customer/payment/stripe" -> stripe(c, body(r))
            r.method == "POST" && p == "api/my/customer/payment/paytm" -> paytmLogin(c, body(r))
            r.method == "POST" && p == "api/my/customer/payment/paytm/otp" -> paytmOtp(c, body(r))
            r.method == "POST" && p == "api/my/customer/payment/retry-collection" -> retryCollection(c)
            r.method == "GET" && p == "api/my/current-rental" -> json(currentRentalJson(
                currentRental(c.email.lowercase()) ?: throw noCurrentRental()))
            r.method == "PATCH" && p == "api/my/current-rental" -> patchRental(c, body(r))
            r.method == "POST" && p == "api/my/rentals" -> startRental(c, body(r), quickStart = false)
            r.method == "POST" && p == "api/my/rentals/quick-start" -> startRental(c, body(r), quickStart = true)
            r.method == "GET" && p == "api/my/rentals" -> myRentals(c, r.query)
            else -> throw smasError(404, ErrorCode.RequestValidationFailed, "Unknown resource ${r.method} /$p")
        }
    }

    private fun body(r: Req): JsonObject = try {
        JsonParser.parseString(r.body).asJsonObject
    } catch (e: Exception) {
        throw smasError(400, ErrorCode.RequestBodyMissing, "A JSON object body is required")
    }

    private fun JsonObject.str(key: String): String? =
        get(key)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else null }

    // TOKENS

    private fun identityError(error: String, description: String) =
        ApiError(400, backendGson.toJson(mapOf("error" to error, "error_description" to description)))

    private fun token(r: Req): Resp {
        val form = r.body.split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        if (form["client_id"] != seed.clientId || form["client_secret"] != seed.clientSecret)
            throw identityError("invalid_client", "unknown client or wrong secret")
        val email = when (form["grant_type"]) {
            "client_credentials" -> null
            "password" -> {
                val c = customers[form["username"].orEmpty().lowercase()]
                if (c == null || c.password != form["password"]) throw identityError("invalid_grant", "invalid_username_or_password")
                c.email.lowercase()
            }
            else -> throw identityError("unsupported_grant_type", "grant_type must be client_credentials or password")
        }
        val value = UUID.randomUUID().toString().replace("-", "")
        tokens[value] = Token(email, DateTime.now().plusSeconds(seed.tokenLifetimeSeconds))
        return json(mapOf("access_token" to value, "token_type" to "Bearer", "expires_in" to seed.tokenLifetimeSeconds,
            "scope" to if (email == null) "user_app_api" else "user_app_api customer"))
    }

    private fun unauthorized(why: String) = ApiError(401, backendGson.toJson(mapOf(
        "error" to "invalid_token", "error_description" to why, "error_code" to 0, "message" to why)))

    private fun requireToken(r: Req): Token {
        val value = r.auth?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            ?: throw unauthorized("Bearer token required")
        val t = tokens[value] ?: throw unauthorized("Unknown token")
        if (t.expiresAt.isBeforeNow) throw unauthorized("Token expired")
        return t
    }

    private fun requireCustomer(r: Req): CustomerRecord =
        requireToken(r).email?.let { customers[it] } ?: throw unauthorized("A customer's token is required")

    // CONFIGURATION, MAP AND VEHICLES

    private fun city(id: String?) = seed.cities.firstOrNull { it.id == id }

    private fun businessArea(cityId: String?): Resp {
        val area = city(cityId)?.businessArea ?: throw smasError(404, ErrorCode.BusinessAreaNotFound, "No business area for city $cityId")
        return Resp(200, area.toString())
    }

    private fun isBusy(v: VehicleRecord) = rentals.any { it.isCurrent && it.vehicleId == v.id }

    private fun availableJson(v: VehicleRecord) = AvailableVehicle(v.id, v.licensePlate, v.formattedName, v.imageUrl,
        v.stateOfCharge, v.latitude, v.longitude, v.position(), AvailableVehicle.PossibleActions(v.quickStart, v.reserve, v.findMe))

    /** bounds as toBoundsString writes it: "swLat,swLng|neLat,neLng"; none gives every available vehicle. */
    private fun availableVehicles(bounds: String?): Resp {
        val b = bounds?.let {
            val n = it.split("|", ",").map { s -> s.trim().toDoubleOrNull() }
            if (n.size != 4 || n.any { d -> d == null })
                throw smasError(400, ErrorCode.RequestValidationFailed, "bounds must be swLat,swLng|neLat,neLng")
            n.map { d -> d!! }
        }
        val list = seed.vehicles.filter { v ->
            !isBusy(v) && (b == null || (v.latitude in b[0]..b[2] && v.longitude in b[1]..b[3]))
        }.map(::availableJson)
        return json(ListData(list, list.size))
    }

    private fun vehicleByScanCode(code: String): Resp {
        if (seed.scanCode?.formatRaw == "DIGITS_ONLY" && !code.all { it.isDigit() })
            throw smasError(400, ErrorCode.RequestValidationFailed, "A scan code has digits only")
        val v = seed.vehicles.firstOrNull { it.scanCode == code.trim() && !isBusy(it) }
            ?: throw smasError(404, ErrorCode.VehicleNotFound, "No available vehicle has the scan code $code")
        return json(availableJson(v))
    }

    private fun findMe(id: String): Resp {
        val v = seed.vehicles.firstOrNull { it.id == id } ?: throw smasError(404, ErrorCode.VehicleNotFound, "No vehicle $id")
        if (!v.findMe) throw smasError(400, ErrorCode.VehicleModelNoFindMeSupport, "This vehicle has no find-me signal")
        v.findMeCount++
        return Resp(204, null)
    }

    // CUSTOMERS

    private fun currencyOf(c: CustomerRecord) = (city(c.registrationCityId) ?: seed.cities.first()).tariff

    private fun format(symbol: String, amount: Double) = String.format(Locale.ROOT, "%s%.2f", symbol, amount)

    private fun reasons(c: CustomerRecord): List<String> {
        val r = mutableListOf<String>()
        val steps = seed.registrationSteps
        if (c.paymentMethod == null && ("STRIPE" in steps || "PAYTM" in steps)) r += "ACCOUNTING_DATA_MISSING"
        if (c.addressCity.isNullOrBlank()) r += "ADDRESS_CITY_MISSING"
        if (c.addressCountry.isNullOrBlank()) r += "ADDRESS_COUNTRY_CODE_MISSING"
        if (c.addressHouseNumber.isNullOrBlank()) r += "ADDRESS_HOUSE_NUMBER_MISSING"
        if (c.addressStreet.isNullOrBlank()) r += "ADDRESS_STREET_MISSING"
        if (c.addressZip.isNullOrBlank()) r += "ADDRESS_ZIP_MISSING"
        if ("IXSAFEN" in steps && c.licenceCheck != "CLEAR") r += "DRIVERS_LICENSE_CHECK_STATUS_" +
                if (c.licenceCheck == "PENDING" || c.licenceCheck == "FAILED") c.licenceCheck else "NOT_YET_TRIGGERED"
        if (!c.emailConfirmed) r += "EMAIL_CONFIRMATION_MISSING"
        if (c.firstName.isNullOrBlank()) r += "FIRST_NAME_MISSING"
        if (c.lastName.isNullOrBlank()) r += "LAST_NAME_MISSING"
        if (c.mobileNumber.isNullOrBlank()) r += "MOBILE_NUMBER_MISSING"
        return r
    }

    private fun status(c: CustomerRecord) = when {
        c.suspensionReasons.isNotEmpty() -> "SUSPENDED"
        reasons(c).isNotEmpty() -> "IN_REGISTRATION"
        else -> "ACTIVATED"
    }

    private fun customerJson(c: CustomerRecord): Customer {
        val reasons = reasons(c)
        if (reasons.isEmpty() && c.registrationCompleteSince == null) c.registrationCompleteSince = DateTime.now()
        val mine = rentals.filter { it.email == c.email.lowercase() && !it.isCurrent }
        val credits = c.credits.filter { it.amount > 0.005 && it.expiresAt?.isAfterNow != false }.groupBy { it.currencyCode }
            .map { (code, grants) ->
                val symbol = grants.first().currencySymbol
                val next = grants.filter { it.expiresAt != null }.minByOrNull { it.expiresAt!! }
                val total = grants.sumOf { it.amount }
                Credit(AmountWrapper(total, format(symbol, total)), next?.expiresAt,
                    AmountWrapper(next?.amount ?: total, format(symbol, next?.amount ?: total)), Currency(code, symbol))
            }
        return Customer(
            addressCountry = c.addressCountry, lastName = c.lastName, createdAt = c.createdAt, addressCity = c.addressCity,
            isEmailConfirmed = c.emailConfirmed, addressHouseNumber = c.addressHouseNumber, updatedAt = c.updatedAt,
            genderRaw = c.gender, registrationIncompleteReasonsRaw = reasons, addressStreet = c.addressStreet,
            payment = CustomerPayment(c.paymentMethod, c.card?.let { Stripe(it) }, c.paytmNumber?.let { Paytm(it) }),
            id = c.id, addressZip = c.addressZip, mobileNumber = c.mobileNumber,
            registrationCompleteSince = c.registrationCompleteSince, firstName = c.firstName,
            isReceiveMarketingMessages = c.receiveMarketingMessages, email = c.email,
            addressAdditionalLine = c.addressAdditionalLine,
            statistics = CustomerStatistics(mine.size, mine.count { it.noShow }, mine.count { it.status == "CANCELED" },
                mine.count { it.status == "SUCCESSFUL" }, mine.sumOf { it.ridingSeconds + it.parkingSeconds },
                mine.sumOf { it.ridingSeconds }, mine.sumOf { it.parkingSeconds }),
            statusRaw = status(c), ixsafen = CustomerIxsafen(c.applicantId), credit = credits.firstOrNull(),
            credits = credits, referralCode = c.referralCode, registrationCode = c.registrationCode,
            suspensionReasonsRaw = c.suspensionReasons.toList()
        )
    }

    private fun sendConfirmEmail(c: CustomerRecord) {
        c.emailConfirmToken = UUID.randomUUID().toString()
        println("[backend] e-mail to ${c.email}: confirm at ${baseUrl}api/customers/confirm-email?token=${c.emailConfirmToken}")
    }

    private fun createCustomer(b: JsonObject): Resp {
        val email = b.str("email")?.trim().orEmpty()
        val password = b.str("password").orEmpty()
        if (email.isEmpty()) throw smasError(400, ErrorCode.EmailRequired, "An e-mail address is required")
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw smasError(400, ErrorCode.CustomerInvalidEmailAddress, "Invalid e-mail address")
        if (password.isEmpty()) throw smasError(400, ErrorCode.LoginPasswordRequired, "A password is required")
        if (customers.containsKey(email.lowercase()))
            throw smasError(409, ErrorCode.CustomerAlreadyExists, "A customer with the e-mail address $email already exists")
        val id = "c-${nextId++}"
        val c = CustomerRecord(id = id, email = email, password = password, createdAt = DateTime.now(), updatedAt = DateTime.now(),
            receiveMarketingMessages = b.get("receive_marketing_messages")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
            registrationCityId = b.get("registration_city")?.takeIf { it.isJsonObject }?.asJsonObject?.str("id")
                ?.takeIf { city(it) != null },
            applicantId = "applicant-$id",
            referralCode = email.substringBefore('@').filter { it.isLetterOrDigit() }.take(6).uppercase() + id.removePrefix("c-"))
        customers[email.lowercase()] = c
        sendConfirmEmail(c)
        return json(customerJson(c), 201)
    }

    private fun patchCustomer(c: CustomerRecord, b: JsonObject): Resp {
        b.str("mobile_number")?.let {
            if (!it.startsWith("+")) throw smasError(400, ErrorCode.CustomerMobilePhoneNumberHasToStartWithCountryCode,
                "The mobile number has to start with the country code, e.g. +49")
        }
        b.str("address_country_code")?.let {
            if (!it.matches(Regex("[A-Za-z]{2}"))) throw smasError(400, ErrorCode.CustomerAddressCountryCodeInvalid, "Invalid country code $it")
        }
        b.str("gender")?.let { c.gender = it.uppercase() }
        b.str("first_name")?.let { c.firstName = it }
        b.str("last_name")?.let { c.lastName = it }
        b.str("mobile_number")?.let { c.mobileNumber = it }
        (b.get("registration_city") ?: b.get("city"))?.takeIf { it.isJsonObject }?.asJsonObject?.str("id")
            ?.takeIf { city(it) != null }?.let { c.registrationCityId = it }
        b.str("address_street")?.let { c.addressStreet = it }
        b.str("address_house_number")?.let { c.addressHouseNumber = it }
        b.str("address_zip")?.let { c.addressZip = it }
        b.str("address_city")?.let { c.addressCity = it }
        b.str("address_country_code")?.let { c.addressCountry = it.uppercase() }
        if (b.has("address_street")) c.addressAdditionalLine = b.str("address_additional_line")
        b.get("receive_marketing_messages")?.takeUnless { it.isJsonNull }?.let { c.receiveMarketingMessages = it.asBoolean }
        c.updatedAt = DateTime.now()
        return json(customerJson(c))
    }

    private fun resendEmail(c: CustomerRecord, b: JsonObject): Resp {
        if (c.emailConfirmed) throw smasError(400, ErrorCode.EmailAlreadyConfirmed, "The e-mail address is already confirmed")
        sendConfirmEmail(c)
        return json(mapOf("type" to (b.str("type") ?: "EMAIL_CONFIRMATION")))
    }

    /** The link in the confirmation e-mail (the app never calls it; a person or a run opens it). */
    private fun confirmEmail(token: String?): Resp {
        val c = customers.values.firstOrNull { token != null && it.emailConfirmToken == token }
            ?: throw smasError(400, ErrorCode.InvalidEmailConfirmToken, "Unknown or used confirmation link")
        c.emailConfirmed = true
        c.emailConfirmToken = null
        return Resp(200, "E-mail address ${c.email} confirmed.", "text/plain; charset=utf-8")
    }

    private fun resetPassword(b: JsonObject): Resp {
        val email = b.str("email").orEmpty().trim()
        val c = customers[email.lowercase()] ?: throw smasError(404, ErrorCode.LoginNotFound, "No login with the e-mail address $email")
        c.resetPasswordToken = UUID.randomUUID().toString()
        println("[backend] e-mail to ${c.email}: password reset token ${c.resetPasswordToken}")
        return json(mapOf("email" to email))
    }

    private fun redeem(c: CustomerRecord, b: JsonObject): Resp {
        val code = b.str("registration_code")?.trim()
        if (code.isNullOrEmpty()) throw smasError(400, ErrorCode.RegistrationCodeRequired, "A registration code is required")
        if (!c.registrationCode.isNullOrEmpty())
            throw smasError(409, ErrorCode.CustomerRegistrationCodeAlreadySet, "A registration code was already redeemed")
        val known = seed.registrationCodes.firstOrNull { it.code.equals(code, ignoreCase = true) }
            ?: throw smasError(400, ErrorCode.RegistrationCodeInvalid, "The registration code $code is not valid")
        c.registrationCode = known.code
        if (known.creditAmount > 0) currencyOf(c).let {
            c.credits += CreditGrant(known.creditAmount, it.currencyCode, it.currencySymbol, DateTime.now().plusYears(1))
        }
        return json(mapOf("code" to known.code, "valid" to true, "public_text" to known.publicText))
    }

    private fun ixsafenCheck(c: CustomerRecord): Resp {
        if (seed.ixsafen.get("active")?.asBoolean != true) throw smasError(400, ErrorCode.IxsafenNotActivated, "The licence check is not active")
        if (c.licenceCheck == "PENDING" || c.licenceCheck == "CLEAR")
            throw smasError(409, ErrorCode.IxsafenInvalidCheckStatus, "The licence check is already ${c.licenceCheck.lowercase()}")
        c.licenceCheck = "PENDING"
        return Resp(200, "check-${c.applicantId}-${nextId++}", "text/plain; charset=utf-8")
    }

    /** The check vendor's verdict: {"applicant_id": …, "result": "clear" | "consider"}. */
    private fun ixsafenWebhook(b: JsonObject): Resp {
        val c = customers.values.firstOrNull { it.applicantId == b.str("applicant_id") && it.licenceCheck == "PENDING" }
            ?: throw smasError(404, ErrorCode.IxsafenApplicantIdMissing, "No pending check for applicant ${b.str("applicant_id")}")
        c.licenceCheck = when (b.str("result")) {
            "clear" -> "CLEAR"
            "consider" -> "FAILED"
            else -> throw smasError(400, ErrorCode.IxsafenWebhookInvalidEventType, "result must be clear or consider")
        }
        return Resp(204, null)
    }

    private fun stripe(c: CustomerRecord, b: JsonObject): Resp {
        val token = b.str("token").orEmpty()
        // The Stripe stand-in's token id: tok_<brand>_<expiry month>_<expiry year>_<last four digits>_<random>.
        val (brand, month, year, digits) = Regex("^tok_([a-z]+)_(\\d{1,2})_(\\d{4})_(\\d{4})_\\w+$").find(token)?.destructured
            ?: throw smasError(400, ErrorCode.InvalidStripeToken, "Invalid card token")
        val brandName = mapOf("visa" to "Visa", "mastercard" to "MasterCard", "amex" to "American Express")[brand] ?: "Unknown"
        c.card = CreditCard(month.toInt(), digits, brandName, year.toInt())
        c.paymentMethod = "STRIPE"
        c.suspensionReasons.remove("NO_VALID_PAYMENT_METHOD")
        return json(Stripe(c.card))
    }

    private fun paytmLogin(c: CustomerRecord, b: JsonObject): Resp {
        val number = b.str("paytm_mobile_number")?.trim().orEmpty()
        if (!number.matches(Regex("\\+?\\d{6,15}"))) throw smasError(400, ErrorCode.PaytmError, "Invalid PayTM mobile number")
        c.paytmPendingNumber = number
        c.paytmOtp = String.format("%06d", random.nextInt(1_000_000))
        println("[backend] PayTM OTP for $number (${c.email}): ${c.paytmOtp}")
        return Resp(204, null)
    }

    private fun paytmOtp(c: CustomerRecord, b: JsonObject): Resp {
        if (c.paytmOtp == null) throw smasError(400, ErrorCode.PaytmError, "No PayTM login is waiting for an OTP")
        if (b.str("otp")?.trim() != c.paytmOtp) throw smasError(400, ErrorCode.PaytmError, "The OTP is not correct")
        c.paytmNumber = c.paytmPendingNumber
        c.paytmPendingNumber = null
        c.paytmOtp = null
        c.paymentMethod = "PAYTM"
        c.suspensionReasons.remove("NO_VALID_PAYMENT_METHOD")
        return json(Paytm(c.paytmNumber))
    }

    private fun retryCollection(c: CustomerRecord): Resp {
        if ("OVERDUE_INVOICE_AMOUNT" in c.suspensionReasons) {
            if (c.paymentMethod == null) throw smasError(400, ErrorCode.PaymentServiceNotAvailable, "No payment method to collect from")
            c.suspensionReasons.remove("OVERDUE_INVOICE_AMOUNT")
        }
        return Resp(204, null)
    }

    // RENTALS

    private fun noCurrentRental() = smasError(404, ErrorCode.CustomerHasNoCurrentRental, "The customer has no current rental")

    private fun currentRental(email: String) = rentals.lastOrNull { it.email == email && it.isCurrent }

    private fun vehicle(r: RentalRecord) = seed.vehicles.first { it.id == r.vehicleId }

    private fun expireReservations() = rentals.filter { it.status == "RESERVED" && it.reservedUntil.isBeforeNow }.forEach {
        it.noShow = true
        finish(it, "CANCELED", it.reservedUntil)
    }

    private fun startRental(c: CustomerRecord, b: JsonObject, quickStart: Boolean): Resp {
        when (status(c)) {
            "SUSPENDED" -> throw smasError(403, ErrorCode.CustomerIsSuspended, "The customer is suspended")
            "IN_REGISTRATION" -> throw smasError(403, ErrorCode.RegistrationIncompleteRentalNotPermitted, "The registration is not complete")
        }
        val vehicleId = b.str("vehicle_id") ?: throw smasError(400, ErrorCode.VehicleIdRequired, "vehicle_id is required")
        if (currentRental(c.email.lowercase()) != null) throw smasError(409, ErrorCode.OnlyOneRentalAtATime, "Only one rental at a time")
        val v = seed.vehicles.firstOrNull { it.id == vehicleId } ?: throw smasError(404, ErrorCode.RequestedVehicleNotFound, "No vehicle $vehicleId")
        if (isBusy(v)) throw smasError(409, ErrorCode.RequestedVehicleInUse, "The vehicle is in use")
        if (quickStart && !v.quickStart) throw smasError(400, ErrorCode.RequestedVehicleNotAvailableForQuickStart, "This vehicle cannot be quick-started")
        if (!quickStart && !v.reserve) throw smasError(400, ErrorCode.RequestedVehicleNotAvailableForReservation, "This vehicle cannot be reserved")
        val now = DateTime.now()
        val minutes = city(v.cityId)?.reservationMinutes ?: 15
        val r = RentalRecord("r-${nextId++}", c.email.lowercase(), v.id, v.cityId, "RESERVED", now,
            if (quickStart) now else now.plusMinutes(minutes), v.position())
        rentals += r
        if (quickStart) changeStatus(r, "RIDING")
        return json(currentRentalJson(r), 201)
    }

    private fun closeSegment(r: RentalRecord, at: DateTime = DateTime.now()) {
        val s = Seconds.secondsBetween(r.segmentStart, at).seconds.coerceAtLeast(0)
        if (r.status == "RIDING") r.ridingSeconds += s
        if (r.status == "PARKING") r.parkingSeconds += s
        r.segmentStart = at
    }

    private fun changeStatus(r: RentalRecord, to: String) {
        closeSegment(r)
        if (to == "RIDING" && r.firstRidingAt == null) {
            r.firstRidingAt = DateTime.now()
            r.firstRidingPosition = vehicle(r).position()
        }
        r.status = to
    }

    private fun patchRental(c: CustomerRecord, b: JsonObject): Resp {
        val r = currentRental(c.email.lowercase()) ?: throw noCurrentRental()
        val to = b.str("status")?.uppercase() ?: throw smasError(400, ErrorCode.RentalStatusRequired, "status is required")
        val v = vehicle(r)
        val refused = smasError(400, ErrorCode.RentalStatusTransitionNotAllowed, "A ${r.status.lowercase()} rental cannot change to ${to.lowercase()}")
        when (to) {
            "RIDING" -> {
                if (r.status == "RIDING") throw refused
                if (c.suspensionReasons.isNotEmpty()) throw smasError(403, ErrorCode.CustomerIsSuspended, "The customer is suspended")
                changeStatus(r, "RIDING")
            }
            "PARKING" -> {
                if (r.status != "RIDING" || !v.park) throw refused
                if (v.problems.isNotEmpty()) throw smasError(400, ErrorCode.DeviceCommunicationLockRefused,
                    "The vehicle cannot be parked", parking = v.problems.toList())
                changeStatus(r, "PARKING")
            }
            "SUCCESSFUL" -> {
                if (r.status == "RESERVED") throw refused
                val problems = v.problems.toList() + if (insideBusinessArea(v)) listOf() else listOf("outside_business_area")
                if (problems.isNotEmpty()) throw smasError(400, ErrorCode.FinishConditionsCheckFailed,
                    "The rental cannot be ended here", finishing = problems.distinct())
                return json(finishedRentalJson(finish(r, "SUCCESSFUL")))
            }
            "CANCELED" -> {
                if (r.status != "RESERVED") throw smasError(400, ErrorCode.RentalToDeleteNotInReservedStatus, "Only a reservation can be canceled")
                return json(finishedRentalJson(finish(r, "CANCELED")))
            }
            else -> throw refused
        }
        return json(currentRentalJson(r))
    }

    private fun finish(r: RentalRecord, status: String, at: DateTime = DateTime.now()): RentalRecord {
        closeSegment(r, at)
        val v = vehicle(r)
        r.status = status
        r.finishedAt = at
        r.finishedPosition = v.position()
        r.drivenDistance = if (r.firstRidingAt == null) 0.0 else round(metres(r.pickUpPosition, v.position()))
        val tariff = city(r.cityId)!!.tariff
        val total = if (status == "SUCCESSFUL") tariff.unlockFee + ceil(r.ridingSeconds / 60.0) * tariff.ridingPerMinute +
                ceil(r.parkingSeconds / 60.0) * tariff.parkingPerMinute else 0.0
        r.totalPrice = round(total * 100) / 100
        var due = r.totalPrice!!
        customers[r.email]?.credits?.filter { it.currencyCode == tariff.currencyCode && it.amount > 0 && it.expiresAt?.isAfterNow != false }
            ?.sortedBy { it.expiresAt?.millis ?: Long.MAX_VALUE }?.forEach {
                val used = minOf(it.amount, due)
                it.amount = round((it.amount - used) * 100) / 100
                due = round((due - used) * 100) / 100
            }
        r.actualPrice = due
        return r
    }

    private fun metres(a: Position, b: Position): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLng = Math.toRadians(b.longitude - a.longitude)
        val h = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(a.latitude)) *
                Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2).let { it * it }
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h))
    }

    /** Ray casting over the outer ring of every polygon in the city's GeoJSON business area. */
    private fun insideBusinessArea(v: VehicleRecord): Boolean {
        val features = city(v.cityId)?.businessArea?.getAsJsonArray("features") ?: return true
        return features.any { f ->
            val ring = f.asJsonObject.getAsJsonObject("geometry").getAsJsonArray("coordinates")[0].asJsonArray
                .map { it.asJsonArray[0].asDouble to it.asJsonArray[1].asDouble }
            var inside = false
            for (i in ring.indices) {
                val (x1, y1) = ring[i]
                val (x2, y2) = ring[(i + ring.size - 1) % ring.size]
                if ((y1 > v.latitude) != (y2 > v.latitude) &&
                    v.longitude < (x2 - x1) * (v.latitude - y1) / (y2 - y1) + x1) inside = !inside
            }
            inside
        }
    }

    private fun rentalVehicle(r: RentalRecord) = vehicle(r).let {
        RentalVehicle(it.id, it.licensePlate, it.formattedName, it.imageUrl, r.pickUpPosition)
    }

    private fun currentRentalJson(r: RentalRecord): CurrentRental {
        val city = city(r.cityId)!!
        val v = vehicle(r)
        return CurrentRental(r.id, r.reservedUntil, r.ridingSeconds, r.parkingSeconds, r.createdAt, r.status,
            rentalVehicle(r), r.firstRidingPosition, city.toCity(startedAt), r.firstRidingAt,
            PossibleActions(v.findMe, v.park), city.endRentalChecklist, city.tutorial)
    }

    private fun finishedRentalJson(r: RentalRecord): FinishedRental {
        val tariff = city(r.cityId)!!.tariff
        val price = backendGson.fromJson(backendGson.toJson(mapOf(
            "total_price" to r.totalPrice, "actual_price" to r.actualPrice,
            "formatted_total_price" to format(tariff.currencySymbol, r.totalPrice ?: 0.0),
            "formatted_actual_price" to format(tariff.currencySymbol, r.actualPrice ?: 0.0))), RentalPrice::class.java)
        return FinishedRental(r.id, r.reservedUntil, r.ridingSeconds, r.parkingSeconds, r.createdAt, r.status,
            rentalVehicle(r), r.firstRidingPosition, city(r.cityId)!!.toCity(startedAt), r.drivenDistance,
            r.finishedAt!!, r.finishedPosition, price, r.firstRidingAt ?: r.createdAt)
    }

    /** limit/offset page the finished rentals; status filters (SUCCESSFUL or CANCELED); sort "-first_riding_at" is newest first. */
    private fun myRentals(c: CustomerRecord, q: Map<String, String>): Resp {
        val limit = q["limit"]?.toIntOrNull() ?: 20
        val offset = q["offset"]?.toIntOrNull() ?: 0
        if (limit < 0 || offset < 0) throw smasError(400, ErrorCode.ValueMustBePositive, "limit and offset must be positive")
        val status = q["status"]?.uppercase()
        val list = rentals.filter { it.email == c.email.lowercase() && !it.isCurrent && (status == null || it.status == status) }
            .sortedBy { (it.firstRidingAt ?: it.createdAt).millis }
            .let { if (q["sort"]?.startsWith("-") != false) it.reversed() else it }
        return json(ListData(list.drop(offset).take(limit).map(::finishedRentalJson), list.size))
    }
}

/** Starts the stand-in on the port given (default 8080) and keeps running. */
fun main(args: Array<String>) {
    val server = BackendServer().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Backend stand-in listening at ${server.baseUrl}")
    CountDownLatch(1).await()
}
