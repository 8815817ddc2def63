/*
 * Defines the event names handed to analytics providers through trackEvent, each entry carrying
 * its display string as key. It also holds base strings shared with EventProperty. Only
 * tutorialStepWithIndex rewrites a key at runtime.
 */
package com.zendavio.smasbaseuserapp.analytics

const val CREDIT_AMOUNT_BASE = "Credit Amount"

const val TUTORIAL_STEP_BASE = "Tutorial Step"

/**
 * Also serves as the key of EventProperty.CustomerCreditAmount, so the two stay in step.
 */
const val CUSTOMER_CREDIT_AMOUNT_BASE = "Customer Credit Amount"

/**
 * Key is a var because tutorialStepWithIndex assigns it; enum entries are singletons, so any
 * assignment is seen by every holder of that entry.
 */
enum class AnalyticsEvent(var key: String) {
    FirstTimeCustomerPosition("First Time User Position"),

    RegistrationStepBegin("Registration Step Begin"),
    RegistrationStepMailPassword("Registration Step Mail Password"),
    RegistrationStepPersonalData("Registration Step Personal Data"),
    RegistrationStepCodeInput("Registration Step Code Input"),
    RegistrationStepCodeEnteredSuccessfully("Registration Step Code Entered Successfully"),
    RegistrationStepAddressFields("Registration Step Address Fields"),
    RegistrationStepPaymentData("Registration Step Payment Data"),
    RegistrationStepDriverLicenseCheckIntro("Registration Step Driver License Check Intro"),
    RegistrationStepDriverLicenseCheckStarted("Registration Step Driver License Check Started"),
    RegistrationStepDriverLicenseCheckRequested("Registration Step Driver License Check Requested"),

    VehicleSelected("Vehicle Selected"),
    VehicleFindMeExecuted("Vehicle FindMe Executed"),
    VehicleScanCodeExecuted("Vehicle Scan Code Executed"),
    VehicleEnterCodeExecuted("Vehicle Enter Code Executed"),

    RentalReserved("Rental Reserved"),
    RentalQuickStart("Rental Quick Start"),
    /**
     * The key is "Start Rental", in a different word order from the entry name.
     */
    RentalStarted("Start Rental"),
    RentalEndChecklist("Rental End Checklist"),
    RentalEndRequested("Rental End Requested"),
    RentalEndedSuccessfully("Rental Ended Successfully"),
    RentalCanceled("Rental Canceled"),
    RentalParked("Rental Parked"),
    RentalRiding("Rental Riding"),

    FAQClicked("FAQ Clicked"),
    CallSupportClicked("Call Support Clicked"),

    ReferralCodeScreen("Referral Code Screen"),
    ReferralCodeClicked("Referral Code Clicked"),
    RecommendClicked("Recommend Clicked"),
    ReferralCodeShared("Referral Code Shared"),

    LoginScreen("Login Screen"),
    LoginClicked("Login Clicked"),
    LoginSuccessful("Login Successful"),
    LogoutClicked("Logout Clicked"),

    /**
     * Starts with the bare base key; later keys depend on the last tutorialStepWithIndex call.
     */
    TutorialStep(TUTORIAL_STEP_BASE)
    ;

    /**
     * For example, tutorialStepWithIndex(2) returns TutorialStep with key "Tutorial Step 2", and
     * TutorialStep keeps that key until the next call with another index.
     */
    companion object {
        // Reuses the shared TutorialStep entry and overwrites its key with the indexed one
        fun tutorialStepWithIndex(index: Int): AnalyticsEvent = TutorialStep.apply { key = "$TUTORIAL_STEP_BASE $index" }
    }
}
