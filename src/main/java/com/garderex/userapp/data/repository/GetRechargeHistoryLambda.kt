/*
 * Fetches one recharge-history page and returns only its record list.
 */
package com.garderex.userapp.data.repository

internal class GetRechargeHistoryLambda(
    private val impl: WalletRepositoryImpl,
    private val page: Int,
) {
    suspend operator fun invoke() = impl.api.getRechargeHistory(page).list
}
