/*
 * Click handler that marks this account as the revealed one by storing its id in the shared state.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState

import com.garderex.userapp.domain.model.UserAccount

private class RevealAccountClick(
    private val account: UserAccount,
    private val revealedAccountId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        revealedAccountId.value = account.id
    }
}
