/*
 * Drives the customer-service message screen. It mirrors the IM session's account and conversation
 * list into screen state, loads the service-team directory from settings, and turns a team
 * selection into an open-chat effect. Only the init collector changes userId. Both loadDirectory
 * and SelectTeam compare the account they started with against currentState and the live session
 * value, so work begun for an earlier account never writes state. At most one directory load runs
 * at a time; it is tracked by refreshJob, which an account switch cancels.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImSessionState
import com.garderex.userapp.core.im.ims.ImsImClient
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.domain.repository.SettingsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow

class MessageCustomerViewModel(
    private val settingsRepository: SettingsRepository,
    private val sessionState: StateFlow<ImSessionState>,
    imClient: ImClient,
    private val refreshConversations: suspend () -> Unit = {
        checkNotNull(imClient as? ImsImClient) { "客服连接暂不可用" }.synchronize()
    },
) : MviViewModel<MessageCustomerState, MessageCustomerEvent, MessageCustomerEffect>(MessageCustomerState()) {
    // Holds the running directory load. While it is active, further loads are ignored, and an
    // account change cancels it.
    private var refreshJob: Job? = null

    init {
        launch {
            var observed = false
            sessionState.collect { session ->
                // A new account (or the first emission) resets the screen and reloads the directory.
                val sameAccount = observed && currentState.userId == session.userId
                observed = true
                if (!sameAccount) {
                    refreshJob?.cancel()
                    updateState {
                        MessageCustomerState(
                            userId = session.userId,
                            conversations = session.conversations,
                            sessionError = session.error,
                        )
                    }
                    // A signed-out session with a null userId keeps the reset state and loads
                    // nothing.
                    if (session.userId != null) loadDirectory(refresh = false)
                } else updateState {
                    it.copy(conversations = session.conversations, sessionError = session.error)
                }
            }
        }
    }

    override fun handleEvent(event: MessageCustomerEvent) {
        when (event) {
            MessageCustomerEvent.Refresh -> loadDirectory(refresh = true)
            is MessageCustomerEvent.SelectTeam -> {
                val accountUserId = currentState.userId ?: return
                // Ignores taps that arrive after the session switched accounts but before the
                // collector has reset the state.
                if (accountUserId != sessionState.value.userId) return
                currentState.teams.firstOrNull { it.code == event.code }
                    ?.let { sendEffect(MessageCustomerEffect.OpenChat(it)) }
            }
        }
    }

    private fun loadDirectory(refresh: Boolean) {
        val accountUserId = currentState.userId ?: return
        if (refreshJob?.isActive == true) return
        // The full-screen loading flag is set only when no teams are shown yet, so a
        // pull-to-refresh keeps the current list visible.
        updateState { it.copy(loading = it.teams.isEmpty(), refreshing = refresh, error = null) }
        refreshJob = launch {
            val result = safeApiCall { settingsRepository.getCustomerServiceTeams() }
            // Throws if an account switch cancelled this job, so a stale response is never
            // applied.
            ensureActive()
            if (sessionState.value.userId != accountUserId || currentState.userId != accountUserId) return@launch
            when (val teams = (result as? ApiResult.Success)?.data) {
                is ApiResult.Success -> updateState { it.copy(teams = teams.data, loading = false) }
                is ApiResult.Error -> updateState {
                    it.copy(
                        loading = false,
                        error = teams.message,
                    )
                }
                else -> updateState {
                    it.copy(
                        loading = false,
                        error = "客服列表加载失败，请重试",
                    )
                }
            }
            // Only a user-triggered refresh also resyncs conversations, and an earlier directory
            // error message takes precedence over the sync failure message.
            if (refresh) {
                val synced = safeApiCall { refreshConversations() }
                ensureActive()
                if (sessionState.value.userId != accountUserId || currentState.userId != accountUserId) return@launch
                if (synced !is ApiResult.Success) {
                    updateState {
                        it.copy(
                            loading = false,
                            error = it.error ?: "客服会话刷新失败，请重试",
                        )
                    }
                }
            }
            // Reached only when both account checks passed; an early return skips clearing
            // isRefreshing here.
            updateState { it.copy(refreshing = false) }
        }
    }
}
