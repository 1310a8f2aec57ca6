/*
 * Clears the shared revealed id only while it still holds this account's id, so another account's
 * reveal is left alone.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState

import com.garderex.userapp.domain.model.UserAccount

private class HideRevealedAccount(
    private val account: UserAccount,
    private val revealedAccountId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        val state = revealedAccountId
        if (state.value == account.id) state.value = null
    }
}
