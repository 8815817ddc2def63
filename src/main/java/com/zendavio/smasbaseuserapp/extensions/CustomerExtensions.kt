/*
 * Derives registration-progress flags for a Customer from its registrationIncompleteReasons, where
 * each flag is true when at least one reason from its group is present. registerStep checks the
 * group flags in a fixed priority order and returns the first step still open, or null when none
 * applies. isActive reads only the status field and does not depend on the reasons.
 */
package com.zendavio.smasbaseuserapp.extensions

import com.zendavio.smascorelib.entities.configuration.RegisterStep
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.CustomerStatus
import com.zendavio.smascorelib.entities.customer.RegistrationIncompleteReason

/**
 * Intersecting with the group and testing for non-emptiness means any single address reason makes
 * this true, for example ADDRESS_ZIP_MISSING on its own.
 */
val Customer.isAddressDataMissing: Boolean
    get() = registrationIncompleteReasons.intersect(
        listOf(
            RegistrationIncompleteReason.ADDRESS_CITY_MISSING,
            RegistrationIncompleteReason.ADDRESS_COUNTRY_CODE_MISSING,
            RegistrationIncompleteReason.ADDRESS_HOUSE_NUMBER_MISSING,
            RegistrationIncompleteReason.ADDRESS_STREET_MISSING,
            RegistrationIncompleteReason.ADDRESS_ZIP_MISSING
        )
    ).isNotEmpty()

val Customer.isAccountingDataMissing: Boolean
    get() = registrationIncompleteReasons.intersect(
        listOf(
            RegistrationIncompleteReason.ACCOUNTING_DATA_MISSING
        )
    ).isNotEmpty()

val Customer.isEmailConfirmingMissing: Boolean
    get() = registrationIncompleteReasons.intersect(
        listOf(
            RegistrationIncompleteReason.EMAIL_CONFIRMATION_MISSING
        )
    ).isNotEmpty()

/**
 * True only when the accounting reason is present and registrationCode is null or empty; a
 * non-empty code makes it false even when that reason is present.
 */
val Customer.isRegistrationCodeMissing: Boolean
    get() = registrationIncompleteReasons.intersect(
        listOf(
            RegistrationIncompleteReason.ACCOUNTING_DATA_MISSING
        )
    ).isNotEmpty() &&
            registrationCode.isNullOrEmpty()

/**
 * Pending checks are not in this group, so a customer whose only reason is
 * DRIVERS_LICENSE_CHECK_STATUS_PENDING gets false here.
 */
val Customer.isLicenceCheckMissing: Boolean
    get() = registrationIncompleteReasons.intersect(
        listOf(
            RegistrationIncompleteReason.DRIVERS_LICENSE_CHECK_STATUS_FAILED,
            RegistrationIncompleteReason.DRIVERS_LICENSE_CHECK_STATUS_NOT_YET_TRIGGERED
        )
    ).isNotEmpty()

val Customer.isPersonalDataMissing: Boolean
    get() = registrationIncompleteReasons.intersect(
        listOf(
            RegistrationIncompleteReason.LAST_NAME_MISSING,
            RegistrationIncompleteReason.FIRST_NAME_MISSING,
            RegistrationIncompleteReason.GENDER_MISSING,
            RegistrationIncompleteReason.MOBILE_NUMBER_MISSING
        )
    ).isNotEmpty()

val Customer.isDrivingLicenseCheckFailed: Boolean
    get() = registrationIncompleteReasons.contains(RegistrationIncompleteReason.DRIVERS_LICENSE_CHECK_STATUS_FAILED)

val Customer.isDrivingLicenseCheckNotYetTriggered: Boolean
    get() = registrationIncompleteReasons.contains(RegistrationIncompleteReason.DRIVERS_LICENSE_CHECK_STATUS_NOT_YET_TRIGGERED)

val Customer.isDrivingLicenseCheckPending: Boolean
    get() = registrationIncompleteReasons.contains(RegistrationIncompleteReason.DRIVERS_LICENSE_CHECK_STATUS_PENDING)




/**
 * The order settles overlaps: with FIRST_NAME_MISSING and ADDRESS_ZIP_MISSING both present the
 * result is PERSONAL_DATA, and email-confirmation or pending-licence reasons on their own give
 * null.
 */
val Customer.registerStep: RegisterStep?
	get() {
		return when {
			isPersonalDataMissing -> RegisterStep.PERSONAL_DATA
			isAddressDataMissing -> RegisterStep.ADDRESS
			isAccountingDataMissing -> RegisterStep.STRIPE
			isLicenceCheckMissing -> RegisterStep.LICENSE_CHECK
			else -> null
		}
	}

val Customer.isActive: Boolean
	get() = status == CustomerStatus.ACTIVATED
