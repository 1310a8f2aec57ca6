/*
 * Exposes the archive through one StateFlow. It loads the team list first, then, for a chosen
 * team, builds up the history page by page using a timestamp-and-id cursor. directory and select
 * both bump the revision counter. directory and loadMore capture the revision before calling the
 * repository and drop the response if it has changed, so a slow earlier reply cannot overwrite
 * newer state.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.CustomerServiceTeam
import com.garderex.userapp.domain.repository.LegacyCustomerRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Loads the directory of legacy customer-service teams and the paged
 * message history of the selected team.
 */
class CustomerArchiveController(private val repository: LegacyCustomerRepository) {
    private val mutable = MutableStateFlow(CustomerArchiveState())
    val state: StateFlow<CustomerArchiveState> = mutable.asStateFlow()
    // Bumped on each new request; responses of older requests are dropped.
    private var revision = 0L

    suspend fun directory() {
        val current = ++revision
        mutable.value = CustomerArchiveState(loading = true)
        val result = repository.teams()
        if (current != revision) return
        // Both outcomes replace the whole state, which clears any selected team and its history.
        mutable.value = if (result is ApiResult.Success) CustomerArchiveState(teams = result.data) else CustomerArchiveState(error = "旧客服团队加载失败，请重试")
    }

    suspend fun select(team: CustomerServiceTeam) {
        revision++
        mutable.value = mutable.value.copy(team = team, messages = emptyList(), more = true, timestamp = null, cursorId = null, loading = false, error = null)
        loadMore()
    }

    fun closeTeam() {
        revision++
        mutable.value = mutable.value.copy(team = null, messages = emptyList(), more = false, loading = false, error = null)
    }

    suspend fun loadMore() {
        val snapshot = mutable.value
        val team = snapshot.team ?: return
        // Blocks duplicate page requests and paging past the last page.
        if (snapshot.loading || !snapshot.more) return
        val current = revision
        mutable.value = snapshot.copy(loading = true, error = null)
        val result = repository.history(team.code, snapshot.timestamp, snapshot.cursorId)
        if (current != revision) return
        // On failure, the messages and cursor are kept, so the next loadMore retries the same
        // page.
        if (result is ApiResult.Success) {
            val page = result.data
            if (page.hasMore) {
                val next = page.nextTimestamp
                val nextId = page.nextId
                // A page that claims more data must bring a positive id and a cursor that has
                // moved. For example, if a request sent with 100/7 gets 100/7 back, it would loop
                // forever, so paging stops with an error.
                if (next == null || nextId == null || nextId <= 0 || snapshot.timestamp == next && snapshot.cursorId == nextId) {
                    mutable.value = snapshot.copy(loading = false, more = false, error = "旧客服历史游标无效，请重新加载")
                    return
                }
            }
            // The new page goes first, so distinctBy keeps its copy of any repeated messageId. The
            // sort then orders the result by ascending timestamp.
            val merged = (page.messages + snapshot.messages)
                .distinctBy { it.messageId }
                .sortedBy { it.timestamp }
            mutable.value = snapshot.copy(loading = false, messages = merged, more = page.hasMore, timestamp = page.nextTimestamp, cursorId = page.nextId, error = null)
        } else mutable.value = snapshot.copy(loading = false, error = "旧客服记录加载失败，请重试")
    }
}
