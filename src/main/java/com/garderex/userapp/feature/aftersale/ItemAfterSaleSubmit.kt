/*
 * Sends an after-sale request for an order's selected lines and sets the submitting flag while the
 * repository call runs. On success it passes the new record's id to onSubmitted. Otherwise it
 * stores an error message in error.
 */
package com.garderex.userapp.feature.aftersale

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.ItemAfterSaleApplyLine
import com.garderex.userapp.domain.repository.OrderRepository

import kotlin.random.Random

internal suspend fun submitItemAfterSale(
    orderRepository: OrderRepository,
    orderId: Long,
    selectedLines: List<ItemAfterSaleApplyLine>,
    onSubmitted: (Long) -> Unit,
    submitting: MutableState<Boolean>,
    reason: MutableState<String>,
    remark: MutableState<String>,
    error: MutableState<String>
) {
    submitting.value = true
    // Request number: hex timestamp plus a random hex suffix, cut to 32 chars and padded to at least 16
    val requestNo = "${currentTimeMillis().toString(16)}${Random.nextLong().toULong().toString(16)}".take(32).padEnd(16, '0')
    // The reason and remark are trimmed before they are sent, and the request number goes with
    // them.
    when (val result = orderRepository.createItemAfterSale(orderId, requestNo, reason.value.trim(), remark.value.trim(), selectedLines)) {
        is ApiResult.Success -> onSubmitted(result.data.id)
        is ApiResult.Error -> error.value = result.message
        else -> error.value = "\u552e\u540e\u7533\u8bf7\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"
    }
    // Reached after whichever result branch ran, so the flag is cleared for success and failure
    // alike.
    submitting.value = false
}
