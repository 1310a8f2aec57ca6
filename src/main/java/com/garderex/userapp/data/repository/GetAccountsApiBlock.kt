/*
 * Fetches the account list from the api and maps each DTO into a UserAccount, keeping the order
 * the api returned.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.domain.model.UserAccount

internal class GetAccountsApiBlock(
    private val impl: WalletRepositoryImpl,
) {
    /**
     * accountType 1 becomes "bank" and every other value "alipay"; isDefault is true only for
     * exactly 1; null province, city or branch become empty strings.
     */
    suspend operator fun invoke(): List<UserAccount> =
        impl.api.getAccountList().map { dto ->
            UserAccount(
                id = dto.id,
                type = if (dto.accountType == 1) "bank" else "alipay",
                name = dto.accountName,
                number = dto.accountNumber,
                bankName = dto.bankName,
                isDefault = dto.isDefault == 1,
                bankProvince = dto.bankProvince.orEmpty(),
                bankCity = dto.bankCity.orEmpty(),
                bankBranch = dto.bankBranch.orEmpty(),
            )
        }
}
