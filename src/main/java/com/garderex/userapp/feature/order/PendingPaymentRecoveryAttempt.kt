/*
 * Sealed outcome of one pending payment recovery attempt: recovered with its payment, or
 * retryable, deferred or terminal without one.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.data.local.PendingLiveMallPayment

internal sealed interface PendingPaymentRecoveryAttempt {
    data class Recovered(val payment: PendingLiveMallPayment) : PendingPaymentRecoveryAttempt
    data object Retryable : PendingPaymentRecoveryAttempt
    data object Deferred : PendingPaymentRecoveryAttempt
    data object Terminal : PendingPaymentRecoveryAttempt
}
