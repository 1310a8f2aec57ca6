/*
 * Forwards the withdrawal bank-names request and returns its result unchanged.
 */
package com.garderex.userapp.data.repository

internal class GetBankNamesLambda(
    private val impl: WalletRepositoryImpl,
) {
    suspend operator fun invoke() = impl.api.getWithdrawBankNames()
}
