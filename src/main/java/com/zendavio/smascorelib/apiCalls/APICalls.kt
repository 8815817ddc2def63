/*
 * Wraps each remote call of the client as an extension on AbstractSMASClientActivity, so any
 * activity of that type can start it with a pair of callbacks. Every function follows the same
 * path: initAPIClientAsync receives a lambda and onError, the lambda gets the client as it, calls
 * one client method with the arguments unchanged, and passes the result and both callbacks to
 * executeAPICall. No function keeps state or checks its input, and no request is built until
 * initAPIClientAsync invokes the lambda. The same onError is handed to both steps, so callers get
 * one error channel for client setup and for the call.
 */
package com.zendavio.smascorelib.apiCalls

import com.zendavio.smascorelib.activities.AbstractSMASClientActivity
import com.zendavio.smascorelib.entities.ListData
import com.zendavio.smascorelib.entities.PostRedeemRegistrationCodeData
import com.zendavio.smascorelib.entities.RedeemRegistrationCode
import com.zendavio.smascorelib.entities.ResetPasswordData
import com.zendavio.smascorelib.entities.configuration.Configuration
import com.zendavio.smascorelib.entities.configuration.IxsafenConfiguration
import com.zendavio.smascorelib.entities.configuration.RegistrationConfiguration
import com.zendavio.smascorelib.entities.configuration.StripeConfiguration
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.PostCustomerEmailData
import com.zendavio.smascorelib.entities.customer.payment.Paytm
import com.zendavio.smascorelib.entities.customer.payment.PostPaytmLoginData
import com.zendavio.smascorelib.entities.customer.payment.PostPaytmOtp
import com.zendavio.smascorelib.entities.customer.payment.PostStripeData
import com.zendavio.smascorelib.entities.customer.payment.Stripe
import com.zendavio.smascorelib.entities.customer.updateModels.CustomerAddressData
import com.zendavio.smascorelib.entities.customer.updateModels.CustomerBasicData
import com.zendavio.smascorelib.entities.customer.updateModels.CustomerLoginData
import com.zendavio.smascorelib.entities.rental.CurrentRental
import com.zendavio.smascorelib.entities.rental.FinishRentalData
import com.zendavio.smascorelib.entities.rental.FinishedRental
import com.zendavio.smascorelib.entities.rental.FinishedRentalStatus
import com.zendavio.smascorelib.entities.rental.PatchRentalData
import com.zendavio.smascorelib.entities.rental.PostRentalData
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle

/**
 * bounds may be null and is forwarded as is; onNext gets the whole ListData wrapper rather than a
 * bare list of vehicles.
 */
fun AbstractSMASClientActivity.fetchAvailableVehicles(
    bounds: String?,
    onNext: (ListData<AvailableVehicle>) -> Unit,
    onError: (Throwable) -> Unit
) {
    // The client call sits inside the lambda because the client only exists there as its argument,
    // so nothing is requested before initAPIClientAsync supplies it.
    initAPIClientAsync({
        executeAPICall(it.fetchAvailableVehicles(bounds), onNext, onError)
    }, onError)
}

/**
 * Looks up one vehicle by its scan code; onNext gets a single AvailableVehicle, not a ListData.
 */
fun AbstractSMASClientActivity.fetchAvailableVehicleByScanCode(
    scanCode: String,
    onNext: (AvailableVehicle) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.fetchAvailableVehicleByScanCode(scanCode), onNext, onError)
    }, onError)
}

/**
 * limit, offset, sort, expand and rentalStatus reach the client in this order without any check,
 * so zero or negative paging values arrive exactly as the caller gave them.
 */
fun AbstractSMASClientActivity.fetchMyRentals(
    limit: Int,
    offset: Int, sort: String,
    expand: String,
    rentalStatus: FinishedRentalStatus,
    onNext: (ListData<FinishedRental>) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.fetchMyRentals(limit, offset, sort, expand, rentalStatus), onNext, onError)
    }, onError)
}

/**
 * Takes no id at all; the wrapper calls the client's fetchCustomer with no arguments and hands the
 * resulting Customer to onNext.
 */
fun AbstractSMASClientActivity.fetchCurrentCustomer(
    onNext: (Customer) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.fetchCustomer(), onNext, onError)
    }, onError)
}

fun AbstractSMASClientActivity.fetchCurrentRental(
    onNext: (CurrentRental) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.fetchCurrentRental(), onNext, onError)
    }, onError)
}

/**
 * The business area for cityId arrives in onNext as a plain String, and any parsing of it is left
 * to the caller.
 */
fun AbstractSMASClientActivity.fetchBusinessArea(
    cityId: String,
    onNext: (String) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.fetchBusinessArea(cityId), onNext, onError)
    }, onError)
}

/**
 * This fetcher and the three after it take no input and differ only in the client method they call
 * and the configuration type onNext receives.
 */
fun AbstractSMASClientActivity.fetchConfiguration(
    onNext: (Configuration) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.fetchConfiguration(), onNext, onError)
    }, onError)
}

fun AbstractSMASClientActivity.fetchRegistrationConfiguration(
    onNext: (RegistrationConfiguration) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.fetchRegistrationConfiguration(), onNext, onError)
    }, onError)
}

fun AbstractSMASClientActivity.fetchStripeConfiguration(
    onNext: (StripeConfiguration) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.fetchStripeConfiguration(), onNext, onError)
    }, onError)
}

fun AbstractSMASClientActivity.fetchIxsafenConfiguration(
    onNext: (IxsafenConfiguration) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.fetchIxsafenConfiguration(), onNext, onError)
    }, onError)
}

/**
 * The response type differs from the posted one: PostRedeemRegistrationCodeData goes out and a
 * RedeemRegistrationCode comes back.
 */
fun AbstractSMASClientActivity.postRedeemRegistrationCode(
    postRedeemRegistrationCodeData: PostRedeemRegistrationCodeData,
    onNext: (RedeemRegistrationCode) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.postRedeemRegistrationCode(postRedeemRegistrationCodeData), onNext, onError)
    }, onError)
}

fun AbstractSMASClientActivity.postRental(
    postRentalData: PostRentalData,
    onNext: (CurrentRental) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.postRental(postRentalData), onNext, onError)
    }, onError)
}

/**
 * Takes the same PostRentalData as postRental and also yields a CurrentRental; the only difference
 * is the client method, postQuickstartRental.
 */
fun AbstractSMASClientActivity.postQuickstartRental(
    postRentalData: PostRentalData,
    onNext: (CurrentRental) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.postQuickstartRental(postRentalData), onNext, onError)
    }, onError)
}

/**
 * Sends CustomerLoginData through the client's postCustomer and returns the created or resolved
 * Customer object to onNext.
 */
fun AbstractSMASClientActivity.postCustomer(
    postCustomerData: CustomerLoginData,
    onNext: (Customer) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.postCustomer(postCustomerData), onNext, onError)
    }, onError)
}

/**
 * There are two patchCustomer overloads; Kotlin picks one by the static type of the argument,
 * CustomerAddressData here and CustomerBasicData below, and each passes its data to the client's
 * patchCustomer.
 */
fun AbstractSMASClientActivity.patchCustomer(
    patchCustomerData: CustomerAddressData,
    onNext: (Customer) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.patchCustomer(patchCustomerData), onNext, onError)
    }, onError)
}

fun AbstractSMASClientActivity.patchCustomer(
    patchCustomerData: CustomerBasicData,
    onNext: (Customer) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.patchCustomer(patchCustomerData), onNext, onError)
    }, onError)
}

fun AbstractSMASClientActivity.postStripeData(
    postStripeData: PostStripeData,
    onNext: (Stripe) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.postStripeData(postStripeData), onNext, onError)
    }, onError)
}

/**
 * onNext takes no argument, so the caller learns only that the call succeeded; the OTP call below
 * is the one that yields a Paytm value.
 */
fun AbstractSMASClientActivity.postPaytmLogin(
    postPaytmLoginData: PostPaytmLoginData,
    onNext: () -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.postPaytmLogin(postPaytmLoginData), onNext, onError)
    }, onError)
}

fun AbstractSMASClientActivity.postPaytmOtp(
    postPaytmOtp: PostPaytmOtp,
    onNext: (Paytm) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.postPaytmOtp(postPaytmOtp), onNext, onError)
    }, onError)
}

/**
 * Sends PatchRentalData for the running rental and hands the updated CurrentRental to onNext.
 */
fun AbstractSMASClientActivity.patchCurrentRental(
    patchRentalData: PatchRentalData,
    onNext: (CurrentRental) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.patchCurrentRental(patchRentalData), onNext, onError)
    }, onError)
}

/**
 * Ending a rental goes through the client's patchCurrentRentalFinish, and onNext receives a
 * FinishedRental instead of a CurrentRental.
 */
fun AbstractSMASClientActivity.finishCurrentRental(
    finishRentalData: FinishRentalData,
    onNext: (FinishedRental) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.patchCurrentRentalFinish(finishRentalData), onNext, onError)
    }, onError)
}

/**
 * onNext receives PostCustomerEmailData, the same type that was sent.
 */
fun AbstractSMASClientActivity.postCustomerEmail(
    postCustomerEmailData: PostCustomerEmailData,
    onNext: (PostCustomerEmailData) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.postCustomerEmail(postCustomerEmailData), onNext, onError)
    }, onError)
}

/**
 * No request body is passed; the result of the check reaches onNext as a String.
 */
fun AbstractSMASClientActivity.postIxsafenCheck(
    onNext: (String) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.postIxsafenCheck(), onNext, onError)
    }, onError)
}

/**
 * The parameter postSendSetPasswordEmailData holds ResetPasswordData, and the response handed to
 * onNext is again ResetPasswordData.
 */
fun AbstractSMASClientActivity.postResetPassword(
    postSendSetPasswordEmailData: ResetPasswordData,
    onNext: (ResetPasswordData) -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.postResetPassword(postSendSetPasswordEmailData), onNext, onError)
    }, onError)
}

/**
 * Sends no data and reports success only through a no-argument onNext.
 */
fun AbstractSMASClientActivity.postRetryPaymentCollection(
    onNext: () -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.postRetryPaymentCollection(), onNext, onError)
    }, onError)
}

/**
 * vehicleId picks the vehicle for the client's postVehicleDeviceActionFindMe; as with the other
 * no-argument callbacks, onNext carries no result.
 */
fun AbstractSMASClientActivity.sendFindMeAction(
    vehicleId: String,
    onNext: () -> Unit,
    onError: (Throwable) -> Unit
) {
    initAPIClientAsync({
        executeAPICall(it.postVehicleDeviceActionFindMe(vehicleId), onNext, onError)
    }, onError)
}
