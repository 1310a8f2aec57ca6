/*
 * Deletes the account with the given id through the repository's api.
 */
package com.garderex.userapp.data.repository

internal class DeleteAccountApiBlock(
    private val impl: WalletRepositoryImpl,
    private val id: Long,
) {
    suspend operator fun invoke() {
        impl.api.deleteAccount(id)
    }
}
