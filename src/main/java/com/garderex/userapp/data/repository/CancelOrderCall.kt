/*
 * Forwards an order number to the API's withdraw order cancellation endpoint.
 */
package com.garderex.userapp.data.repository

private suspend fun WithdrawRepositoryImpl.cancelOrderCall(orderNo: String) {
        api.cancelWithdrawOrder(orderNo)
    }
