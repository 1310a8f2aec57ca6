/*
 * Click handler: with no account revealed, it opens editing for this account's id. Otherwise it
 * only clears the revealed id, whichever account holds it.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState

import com.garderex.userapp.domain.model.UserAccount

private class ToggleOrEditAccount(
    private val onEdit: (Long) -> Unit,
    private val account: UserAccount,
    private val revealedAccountId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        if (revealedAccountId.value == null) {
            onEdit(account.id)
        } else {
            revealedAccountId.value = null
        }
    }
}
