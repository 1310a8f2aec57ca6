/*
 * Draws one row of a lazy account list as a swipe-to-reveal card whose open state is a
 * MutableState shared by all rows. That state holds at most one account id, so revealing one row
 * closes any other, and rows are disabled while an operation runs.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garderex.userapp.domain.model.UserAccount

private class BankCardListItemContent(
    private val items: List<UserAccount>,
    private val state: BankCardState,
    private val onEdit: (UserAccount) -> Unit,
    private val onDelete: (UserAccount) -> Unit,
    private val revealedAccountId: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val account = items[index]
        val enabled = !state.operationInProgress
        val revealed = revealedAccountId.value == account.id
        // The lambda is remembered per account, so the card gets a stable callback across
        // recompositions until the item changes.
        val onReveal: () -> Unit = remember(account) {
            { revealedAccountId.value = account.id }
        }
        val onHide: () -> Unit = remember(account) {
            {
                // The check stops a late hide from a row that has lost the reveal from closing the
                // row that now holds it, for example row 5 hiding after row 7 was revealed.
                if (revealedAccountId.value == account.id) {
                    revealedAccountId.value = null
                }
            }
        }
        // Editing or deleting closes the revealed swipe actions first.
        val onEditAccount: () -> Unit = remember(onEdit, account) {
            {
                revealedAccountId.value = null
                onEdit(account)
            }
        }
        val onDeleteAccount: () -> Unit = remember(onDelete, account) {
            {
                revealedAccountId.value = null
                onDelete(account)
            }
        }
        SwipeRevealPaymentAccountCard(
            account = account,
            enabled = enabled,
            revealed = revealed,
            onReveal = onReveal,
            onHide = onHide,
            onEdit = onEditAccount,
            onDelete = onDeleteAccount,
        )
    }
}
