/*
 * Retrofit declarations for the user app backend, covering the current rental, available vehicles,
 * the customer profile and payment, configuration and rental history. Paths under api/my take no
 * customer id, so the customer they act on is left to the HTTP layer. Calls whose reply is read
 * return an RxJava Observable of the parsed body. Calls whose body is ignored return a Completable
 * that only signals success or failure. No path has a leading slash, so each resolves against the
 * Retrofit base URL.
 */
package com.zendavio.smascorelib.api;

import com.zendavio.smascorelib.entities.ListData;
import com.zendavio.smascorelib.entities.PostRedeemRegistrationCodeData;
import com.zendavio.smascorelib.entities.RedeemRegistrationCode;
import com.zendavio.smascorelib.entities.ResetPasswordData;
import com.zendavio.smascorelib.entities.configuration.Configuration;
import com.zendavio.smascorelib.entities.configuration.IxsafenConfiguration;
import com.zendavio.smascorelib.entities.configuration.RegistrationConfiguration;
import com.zendavio.smascorelib.entities.configuration.StripeConfiguration;
import com.zendavio.smascorelib.entities.customer.Customer;
import com.zendavio.smascorelib.entities.customer.PostCustomerEmailData;
import com.zendavio.smascorelib.entities.customer.payment.Paytm;
import com.zendavio.smascorelib.entities.customer.payment.PostPaytmLoginData;
import com.zendavio.smascorelib.entities.customer.payment.PostPaytmOtp;
import com.zendavio.smascorelib.entities.customer.payment.PostStripeData;
import com.zendavio.smascorelib.entities.customer.payment.Stripe;
import com.zendavio.smascorelib.entities.customer.updateModels.CustomerAddressData;
import com.zendavio.smascorelib.entities.customer.updateModels.CustomerBasicData;
import com.zendavio.smascorelib.entities.customer.updateModels.CustomerLoginData;
import com.zendavio.smascorelib.entities.rental.CurrentRental;
import com.zendavio.smascorelib.entities.rental.FinishRentalData;
import com.zendavio.smascorelib.entities.rental.FinishedRental;
import com.zendavio.smascorelib.entities.rental.FinishedRentalStatus;
import com.zendavio.smascorelib.entities.rental.PatchRentalData;
import com.zendavio.smascorelib.entities.rental.PostRentalData;
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle;

import io.reactivex.Completable;
import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface InstaFleetUserAppApi {

    @GET("api/my/current-rental")
    Observable<CurrentRental> fetchCurrentRental();

    @PATCH("api/my/current-rental")
    Observable<CurrentRental> patchCurrentRental(@Body PatchRentalData data);

    /**
     * Same PATCH as above; sending a FinishRentalData body makes the caller parse the reply as a
     * FinishedRental rather than a CurrentRental.
     */
    @PATCH("api/my/current-rental")
    Observable<FinishedRental> patchCurrentRentalFinish(@Body FinishRentalData data);

    @POST("api/my/rentals")
    Observable<CurrentRental> postRental(@Body PostRentalData data);

    /**
     * Takes the same body as postRental but posts it to the quick-start sub-path.
     */
    @POST("api/my/rentals/quick-start")
    Observable<CurrentRental> postQuickstartRental(@Body PostRentalData data);

    @GET("api/available-vehicles/{scan_code}")
    Observable<AvailableVehicle> fetchAvailableVehicleByScanCode(@Path("scan_code") String scan_code);

    /**
     * bounds is sent as one string whose format is set by the caller; a null value leaves the
     * query parameter out.
     */
    @GET("api/available-vehicles")
    Observable<ListData<AvailableVehicle>> fetchAvailableVehicles(@Query("bounds") String bounds);

    /**
     * The reply is read as a plain String, so a converter able to produce strings must be
     * registered; Retrofit's built-in converters do not.
     */
    @GET("api/business-area")
    Observable<String> fetchBusinessArea(@Query("city_id") String cityId);

    @POST("api/customers")
    Observable<Customer> postCustomer(@Body CustomerLoginData data);

    @GET("api/my/customer")
    Observable<Customer> fetchCustomer();

    @PATCH("api/my/customer")
    Observable<Customer> patchCustomer(@Body CustomerBasicData data);

    /**
     * Overload of the PATCH above; the Java type of the argument picks which body shape is
     * serialized, so basic data and address data reach the same resource as separate partial
     * updates.
     */
    @PATCH("api/my/customer")
    Observable<Customer> patchCustomer(@Body CustomerAddressData data);

    /**
     * The same data type is sent and read back.
     */
    @POST("api/my/customer/actions/resend-email")
    Observable<PostCustomerEmailData> postCustomerEmail(@Body PostCustomerEmailData data);

    /**
     * Sends no body; the reply is read as a String, as with fetchBusinessArea.
     */
    @POST("api/my/customer/actions/ixsafen-check")
    Observable<String> postIxsafenCheck();

    @GET("api/configuration")
    Observable<Configuration> fetchConfiguration();

    @GET("api/configuration/registration")
    Observable<RegistrationConfiguration> fetchRegistrationConfiguration();

    @GET("api/configuration/ixsafen")
    Observable<IxsafenConfiguration> fetchIxsafenConfiguration();

    @GET("api/configuration/stripe")
    Observable<StripeConfiguration> fetchStripeConfiguration();

    @POST("api/customers/send-reset-password-email")
    Observable<ResetPasswordData> postResetPassword(@Body ResetPasswordData data);

    @POST("api/my/customer/actions/redeem-registration-code")
    Observable<RedeemRegistrationCode> postRedeemRegistrationCode(@Body PostRedeemRegistrationCodeData data);

    @POST("api/my/customer/payment/stripe")
    Observable<Stripe> postStripeData(@Body PostStripeData data);

    /**
     * A Completable ignores the reply body: a 2xx status completes it, and any other status ends
     * it with an error.
     */
    @POST("api/my/customer/payment/paytm")
    Completable postPaytmLogin(@Body PostPaytmLoginData data);

    @POST("api/my/customer/payment/paytm/otp")
    Observable<Paytm> postPaytmOtp(@Body PostPaytmOtp data);

    /**
     * No body is sent; the outcome is known only from the HTTP status.
     */
    @POST("api/my/customer/payment/retry-collection")
    Completable postRetryPaymentCollection();

    /**
     * id is placed in the path of the vehicle whose device receives the action.
     */
    @POST("api/vehicles/{id}/device/actions/find-me")
    Completable postVehicleDeviceActionFindMe(@Path("id") String id);

    /**
     * limit and offset page the list, so limit 20 with offset 40 asks for items 41 to 60. sort and
     * expand are passed through as free strings. A null argument, including status, leaves that
     * parameter out. The enum goes through the registered string converter, which is toString
     * unless a converter factory supplies another.
     */
    @GET("api/my/rentals")
    Observable<ListData<FinishedRental>> fetchMyRentals(@Query("limit") int limit, @Query("offset") int offset,
                                                        @Query("sort") String sort, @Query("expand") String expand,
                                                        @Query("status") FinishedRentalStatus status);
}
