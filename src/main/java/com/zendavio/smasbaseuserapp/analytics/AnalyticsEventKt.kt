@file:JvmName("AnalyticsEventKt")

package com.zendavio.smasbaseuserapp.analytics

const val CREDIT_AMOUNT_BASE = "Credit Amount"

/**
 * Shared by TutorialStep and its indexed keys, for example "Tutorial Step 2".
 */
const val TUTORIAL_STEP_BASE = "Tutorial Step"

/**
 * Base for EventProperty.CustomerCreditAmount and its per-currency keys.
 */
const val CUSTOMER_CREDIT_AMOUNT_BASE = "Customer Credit Amount"
