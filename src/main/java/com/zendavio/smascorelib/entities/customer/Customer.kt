/*
 * Holds one customer's account data. The raw status, gender and reason strings are handed to
 * ParsingHelper on every read, because those properties are computed getters with no stored value.
 * The helper methods report which payment setup is complete and merge the single and plural credit
 * fields into one list.
 */
package com.zendavio.smascorelib.entities.customer

import com.google.gson.annotations.SerializedName
import com.zendavio.smascorelib.entities.customer.payment.CustomerPayment
import com.zendavio.smascorelib.entities.customer.payment.PaymentMethod
import com.zendavio.smascorelib.utils.ParsingHelper
import org.joda.time.DateTime

/**
 * Every constructor property is optional and has a default, so a customer can be built from any
 * subset of fields.
 */
data class Customer (
    // VALUES
    val emailChangeRequestedAddress: String? = null,
    val emailChangeRequestExpiryTimestamp: DateTime? = null,
    val addressCountry: String? = null,
    val lastName: String? = null,
    val createdAt: DateTime? = null,
    val addressCity: String? = null,
    val isEmailConfirmed: Boolean = false,
    val addressHouseNumber: String? = null,
    val updatedAt: DateTime? = null,
    @SerializedName("gender") val genderRaw: String? = null,
    @SerializedName("registration_incomplete_reasons") val registrationIncompleteReasonsRaw: List<String>? = null,
    val addressStreet: String? = null,
    val payment: CustomerPayment? = null,
    val id: String? = null,
    val addressZip: String? = null,
    val mobileNumber: String? = null,
    val registrationCompleteSince: DateTime? = null,
    val firstName: String? = null,
    val isReceiveMarketingMessages: Boolean = false,
    val email: String? = null,
    val addressAdditionalLine: String? = null,
    val statistics: CustomerStatistics? = null,
    @SerializedName("status") val statusRaw: String? = null,
    val ixsafen: CustomerIxsafen? = null,
    val credit: Credit? = null,
    val credits: List<Credit>? = null,
    val referralCode: String? = null,
    val registrationCode: String? = null,
    @SerializedName("suspension_reasons") val suspensionReasonsRaw: List<String>? = null,
) {

    /**
     * The getter is recomputed on each access and nothing is cached, so the parsing work repeats
     * per read.
     */
    val gender: Gender? get() = ParsingHelper.getEnumValueOrNull(
        Gender::class.java,
        genderRaw
    )

    val status: CustomerStatus? get() = ParsingHelper.getEnumValueOrNull(
        CustomerStatus::class.java,
        statusRaw
    )

    // parsed enums
    val suspensionReasons: List<SuspensionReason> get() = ParsingHelper.getEnumList(
        SuspensionReason::class.java,
        suspensionReasonsRaw
    )
    /**
     * As with suspensionReasons, the parsed list is derived from registrationIncompleteReasonsRaw
     * each time it is read.
     */
    val registrationIncompleteReasons: List<RegistrationIncompleteReason> get() = ParsingHelper.getEnumList(
        RegistrationIncompleteReason::class.java,
        registrationIncompleteReasonsRaw
    )

    // HELPERS

    fun hasPaymentStripe(): Boolean {
        // A Stripe selection alone is not enough: the customer also needs a stripe object holding
        // a credit card, otherwise this returns false.
        return payment != null
                && payment.paymentMethod == PaymentMethod.STRIPE
                && payment.stripe != null
                && payment.stripe.creditCard != null
    }

    fun hasPaymentPaytm(): Boolean {
        // Paytm is stricter on the method than on the details: it only needs a non-null paytm
        // object, with no card-level check.
        return (payment != null
                && payment.paymentMethod == PaymentMethod.PAYTM
                && payment.paytm != null)
    }

    // Returns all Credits, the single credit as a list, or an empty list
    val creditList: List<Credit> get() {
        // credits wins whenever it is non-null. If credits is an empty list and credit is set, the
        // result is that empty list and the single credit is ignored.
        if (credits != null) {
            return credits
        } else if (credit != null) {
            return listOf(credit) // create list with just one item, single credit
        } else {
            // Callers always get a list and never null, so they can iterate without checks.
            return listOf<Credit>()
        }
    }
}
