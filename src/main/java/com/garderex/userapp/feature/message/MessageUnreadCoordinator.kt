/*
 * Keeps the unread notice counts of the signed-in account: start follows the session, loading the
 * counts for each account that signs in and clearing them on sign-out; refresh reloads them after a
 * notice page was read. A result that arrives after the account changed is dropped.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.MessageUnreadCounts
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.repository.MessageNoticeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class MessageUnreadCoordinator(
    private val repository: MessageNoticeRepository,
    private val sessionFlow: Flow<Session?>,
    private val appScope: CoroutineScope,
) {
    private val mutableCounts = MutableStateFlow(MessageUnreadCounts())
    val counts: StateFlow<MessageUnreadCounts> = mutableCounts.asStateFlow()

    @Volatile
    private var userId: Long? = null
    private var sessionJob: Job? = null

    fun start() {
        if (sessionJob?.isActive == true) return
        sessionJob = appScope.launch {
            sessionFlow.map { it?.userId }.distinctUntilChanged().collect { current ->
                userId = current
                mutableCounts.value = MessageUnreadCounts()
                if (current != null) load(current)
            }
        }
    }

    fun refresh() {
        val current = userId ?: return
        appScope.launch { load(current) }
    }

    private suspend fun load(accountUserId: Long) {
        val result = repository.getUnreadCounts(accountUserId)
        if (result is ApiResult.Success && userId == accountUserId) mutableCounts.value = result.data
    }
}
