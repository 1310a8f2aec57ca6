/*
 * Makes the withdraw account with this id the default by sending only the id to the wallet API.
 */
package com.garderex.userapp.data.repository

/** Marks the given withdraw account as the default one. */
internal class DefaultAccountSetter(
    private val repo: WalletRepositoryImpl,
    private val id: Long,
) {
    /**
     * Exceptions from the call reach the caller.
     */
    suspend operator fun invoke(): Unit { repo.api.setDefaultAccount(id = id) }
}
