/*
 * Loads the signed-in account's block list on creation and on Refresh, and handles Unblock through
 * the content safety repository, re-reading the list and sending a toast on success.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.ContentSafetyRepository

import kotlinx.coroutines.flow.firstOrNull

class BlockedUsersViewModel(
    private val authRepository: AuthRepository,
    private val contentSafetyRepository: ContentSafetyRepository,
) : MviViewModel<BlockedUsersState, BlockedUsersEvent, BlockedUsersEffect>(BlockedUsersState()) {
    init {
        refresh(initial = true)
    }

    override fun handleEvent(event: BlockedUsersEvent) {
        when (event) {
            BlockedUsersEvent.Refresh -> refresh(initial = false)
            is BlockedUsersEvent.Unblock -> unblock(event.userId)
        }
    }

    private fun refresh(initial: Boolean) {
        // The first load passes even though loading starts true, but a manual refresh is dropped
        // during any load or refresh, so fetches never overlap.
        if ((currentState.loading && !initial) || currentState.refreshing) return
        updateState { if (initial) it.copy(loading = true) else it.copy(refreshing = true) }
        launch {
            // Reads only the first session value; with no session the id falls back to 0.
            val userId = authRepository.observeSession().firstOrNull()?.userId ?: 0L
            updateState {
                it.copy(
                    accountUserId = userId,
                    users = contentSafetyRepository.blockedUsers(userId),
                    loading = false,
                    refreshing = false,
                )
            }
        }
    }

    private fun unblock(userId: Long) {
        // Uses the account id saved by the last load; on a false result state stays unchanged and
        // no toast is sent.
        if (contentSafetyRepository.unblockUser(currentState.accountUserId, userId)) {
            updateState { it.copy(users = contentSafetyRepository.blockedUsers(it.accountUserId)) }
            sendEffect(BlockedUsersEffect.ShowToast("已解除屏蔽"))
        }
    }
}
