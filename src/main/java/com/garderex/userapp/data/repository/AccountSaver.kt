/*
 * Saves a withdraw account through the wallet API, turning the type string into a numeric account
 * type and dropping bank details for non-bank accounts.
 */
package com.garderex.userapp.data.repository

/** Saves a withdraw account; bank details are only sent for bank accounts. */
internal class AccountSaver(
    private val repo: WalletRepositoryImpl,
    private val type: String,
    private val bankName: String,
    private val bankProvince: String,
    private val bankCity: String,
    private val bankBranch: String,
    private val name: String,
    private val number: String,
    private val isDefault: Boolean,
    private val id: Long?,
) {
    suspend operator fun invoke(): Unit {
        // Only the exact string "bank" picks account type 1; any other type is sent as 2 with all
        // four bank fields null.
        val isB = type == "bank"
        repo.api.saveAccount(
            accountType = if (isB) 1 else 2,
            accountName = name,
            accountNumber = number,
            bankName = if (isB) bankName else null,
            isDefault = isDefault,
            id = id,
            bankProvince = if (isB) bankProvince else null,
            bankCity = if (isB) bankCity else null,
            bankBranch = if (isB) bankBranch else null,
        )
    }
}
