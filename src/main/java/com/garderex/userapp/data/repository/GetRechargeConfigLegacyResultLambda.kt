/*
 * Returns the config API's result directly, with no mapping or checks.
 */
package com.garderex.userapp.data.repository

internal class GetRechargeConfigLegacyResultLambda(
    private val impl: WalletRepositoryImpl,
) {
    suspend operator fun invoke() = impl.configApi.getConfig()
}
