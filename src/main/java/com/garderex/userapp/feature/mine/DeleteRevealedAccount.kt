/*
 * Clears the revealed id before passing this account to onDelete, so the reveal is reset whatever
 * onDelete does.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState

import com.garderex.userapp.domain.model.UserAccount

private class DeleteRevealedAccount(
    private val onDelete: (UserAccount) -> Unit,
    private val account: UserAccount,
    private val revealedAccountId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        val state = revealedAccountId
        state.value = null
        onDelete(account)
    }
}
