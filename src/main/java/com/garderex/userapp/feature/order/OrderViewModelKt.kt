/*
 * Shared order-screen helpers that build a stable key per order, an available payment-method
 * policy and a readable message for failed API results.
 */
@file:JvmName("OrderViewModelKt")

package com.garderex.userapp.feature.order

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.Order
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy

fun orderStableId(
    order: Order
): String =
    order.orderNo.ifBlank { "id:${order.id}" }

internal fun orderPaymentMethod(
    code: PaymentMethodCode,
    name: String,
    defaultMethod: Boolean
): PaymentMethodPolicy =
    PaymentMethodPolicy(
        code,
        name,
        PaymentMethodAvailability.AVAILABLE,
        true,
        defaultMethod,
        null,
        null,
        null
    )

internal fun ApiResult<*>.paymentMessage(
    fallback: String
): String =
    when (this) {
        is ApiResult.Error -> message.ifBlank { fallback }
        else -> fallback
    }
