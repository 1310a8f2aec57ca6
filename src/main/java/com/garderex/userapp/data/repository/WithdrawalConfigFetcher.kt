/*
 * Reads the withdrawal deduction ratio from the remote config API and returns it, converted by
 * percentToBasisPoints, inside a WithdrawalConfig for the domain layer.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.domain.model.WithdrawalConfig
import com.garderex.userapp.domain.model.percentToBasisPoints

/** Builds the withdrawal config from the mini program config, converting the deduction percent to basis points. */
internal class WithdrawalConfigFetcher(
    private val repo: WalletRepositoryImpl,
) {
    suspend operator fun invoke(): WithdrawalConfig {
        // The whole remote config is fetched, but only the deduction ratio is kept.
        val deductionRatio = repo.configApi.getConfig().withdrawalDeductionRatio
        return WithdrawalConfig(percentToBasisPoints(deductionRatio))
    }
}
