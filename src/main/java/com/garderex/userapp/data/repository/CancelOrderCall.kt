/*
 * Forwards an order number to the API's withdraw order cancellation endpoint.
 */
package com.garderex.userapp.data.repository

internal suspend fun WithdrawRepositoryImpl.cancelOrderCall(orderNo: String) {
        api.cancelWithdrawOrder(orderNo)
    }
