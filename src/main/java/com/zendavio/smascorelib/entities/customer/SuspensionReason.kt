/*
 * Why a customer is suspended: payment method, overdue invoice or manual.
 */
package com.zendavio.smascorelib.entities.customer

enum class SuspensionReason { NO_VALID_PAYMENT_METHOD, OVERDUE_INVOICE_AMOUNT, MANUAL_SUSPEND }
