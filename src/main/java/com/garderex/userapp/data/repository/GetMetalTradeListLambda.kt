/*
 * Fetches one page of metal trades, passing the page number through unchanged.
 */
package com.garderex.userapp.data.repository

internal class GetMetalTradeListLambda(
    private val impl: WalletRepositoryImpl,
    private val page: Int,
) {
    suspend operator fun invoke() = impl.api.getMetalTradeList(page)
}
