/*
 * Sends an order through the session, calls onDismiss on success, sets the error text on failure,
 * and always clears sendingOrder afterwards.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.im.ims.ImsSessionController
import com.garderex.userapp.domain.repository.CustomerOrder

import java.util.concurrent.CancellationException

private suspend fun sendCustomerOrder(
    session: ImsSessionController,
    order: CustomerOrder,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    sendingOrder: MutableState<CustomerOrder?>
) {
    try {
        session.sendBusinessOrder(order)
        onDismiss()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        error.value = "发送结果暂未确认，请重试原订单"
    } finally {
        sendingOrder.value = null
    }
}
