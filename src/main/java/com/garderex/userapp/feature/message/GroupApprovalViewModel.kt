/*
 * Converts a domain group application to its UI form, copying its fields and turning the numeric
 * status into an enum.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.GroupApplication
import com.garderex.userapp.domain.repository.GroupChatRepository
import java.util.concurrent.CancellationException

private fun GroupApplication.toUi() = GroupApprovalApplication(
    applicationId = id,
    userId = userId,
    name = name,
    avatarUrl = avatarUrl,
    reason = reason,
    appliedAt = appliedAt,
    status = when (status) {
        // Codes 0 to 2 map one to one; any other code, negatives included, becomes EXPIRED.
        0 -> GroupApprovalStatus.PENDING
        1 -> GroupApprovalStatus.APPROVED
        2 -> GroupApprovalStatus.REJECTED
        else -> GroupApprovalStatus.EXPIRED
    },
)

/*
 * Drives the approval screen for one group chat's join applications, which come as a pending list
 * and a processed list that are paged separately. Events from the view go through handleEvent to
 * refresh, loadMore or review. Each of these refuses to start while another request is running, as
 * tracked by the loading, loadingMore and processingApplicationId fields of the shared state. A
 * successful review triggers a full refresh, and every failure goes through fail, which clears the
 * loading flags and shows a message.
 */

class GroupApprovalViewModel(
    private val chatCode: String,
    private val groupRepository: GroupChatRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<GroupApprovalState, GroupApprovalEvent, GroupApprovalEffect>(GroupApprovalState(), dispatchers) {

    /**
     * Runs at construction, so the first load starts at once; the initial state has no busy flags
     * set, so the guard in refresh lets it through.
     */
    init { refresh() }

    override fun handleEvent(event: GroupApprovalEvent) {
        when (event) {
            is GroupApprovalEvent.Approve -> review(event.applicationId, true)
            is GroupApprovalEvent.Reject -> review(event.applicationId, false)
            is GroupApprovalEvent.OpenApplicant -> sendEffect(GroupApprovalEffect.OpenApplicant(event.userId))
            GroupApprovalEvent.Refresh -> refresh()
            is GroupApprovalEvent.LoadMore -> loadMore(event.processed)
        }
    }

    private fun refresh() {
        // Only one request runs at a time: a refresh asked for during a load-more or a review is
        // dropped, not queued.
        if (currentState.loading || currentState.loadingMore || currentState.processingApplicationId != null) return
        updateState { it.copy(loading = true, error = null) }
        launch {
            // The two first pages are fetched one after the other, pending first, and the state
            // changes only if both succeed.
            val pendingResult = safe { groupRepository.applications(chatCode, processed = false, page = 1) }
            val processedResult = safe { groupRepository.applications(chatCode, processed = true, page = 1) }
            if (pendingResult is ApiResult.Success && processedResult is ApiResult.Success) {
                // Both lists are replaced and both page counters reset to 1, so any pages loaded
                // earlier are discarded.
                updateState { state -> state.copy(pending = pendingResult.data.items.map { it.toUi() }, processed = processedResult.data.items.map { it.toUi() }, loading = false, pendingPage = 1, processedPage = 1, pendingHasMore = pendingResult.data.hasMore, processedHasMore = processedResult.data.hasMore) }
            } else {
                // Reports the first failure: if pending succeeded, the failing result must be the
                // processed one.
                fail(if (pendingResult is ApiResult.Success) processedResult else pendingResult)
            }
        }
    }

    private fun loadMore(processed: Boolean) {
        if (currentState.loading || currentState.loadingMore || currentState.processingApplicationId != null) return
        val hasMore = if (processed) currentState.processedHasMore else currentState.pendingHasMore
        if (!hasMore) return
        // For example, processedPage 2 requests page 3; the counter is stored only on success, so
        // a failed request retries the same page.
        val nextPage = (if (processed) currentState.processedPage else currentState.pendingPage) + 1
        updateState { it.copy(loadingMore = true) }
        launch {
            val result = safe { groupRepository.applications(chatCode, processed, nextPage) }
            if (result is ApiResult.Success) {
                // distinctBy keeps the first entry per applicationId, dropping items that shifted
                // across a page boundary between requests.
                updateState { state ->
                    if (processed) state.copy(processed = (state.processed + result.data.items.map { it.toUi() }).distinctBy { it.applicationId }, loadingMore = false, processedPage = nextPage, processedHasMore = result.data.hasMore)
                    else state.copy(pending = (state.pending + result.data.items.map { it.toUi() }).distinctBy { it.applicationId }, loadingMore = false, pendingPage = nextPage, pendingHasMore = result.data.hasMore)
                }
            } else fail(result)
        }
    }

    private fun review(id: Long, approve: Boolean) {
        if (currentState.processingApplicationId != null || currentState.loading || currentState.loadingMore) return
        // Only applications in the loaded pending list can be reviewed; unknown or already
        // processed ids are ignored.
        if (currentState.pending.none { it.applicationId == id }) return
        updateState { it.copy(processingApplicationId = id) }
        launch {
            val result = safe { groupRepository.reviewApplication(id, approve) }
            // Cleared before refresh runs, because refresh's guard would otherwise reject the
            // reload; fail does not reset this field itself.
            updateState { it.copy(processingApplicationId = null) }
            if (result is ApiResult.Success) {
                sendEffect(GroupApprovalEffect.ShowMessage(if (approve) "已同意入群申请" else "已拒绝入群申请"))
                // Reloads both lists so the reviewed application moves from pending to processed.
                refresh()
            } else fail(result)
        }
    }

    // Turns unexpected failures into an error result; cancellation is still propagated.
    private suspend fun <T> safe(block: suspend () -> ApiResult<T>): ApiResult<T> = try { block() }
    catch (cancelled: CancellationException) { throw cancelled }
    catch (error: Throwable) { ApiResult.Error(0, "操作失败，请重试") }

    private fun fail(result: ApiResult<*>) {
        // Results that are not ApiResult.Error fall back to the generic network message.
        val message = (result as? ApiResult.Error)?.message ?: "网络连接失败，请重试"
        updateState { it.copy(loading = false, loadingMore = false, error = message) }
        sendEffect(GroupApprovalEffect.ShowMessage(message))
    }
}
