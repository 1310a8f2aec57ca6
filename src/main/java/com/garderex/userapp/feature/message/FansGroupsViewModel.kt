/*
 * Loads a user's public group chats page by page into FansGroupsState. Refresh and LoadMore both
 * go through load, which picks the page, sets the matching busy flag, then replaces or appends the
 * results. Failures clear the flags, store error and also emit a Message effect.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.GroupChatRepository
import java.util.concurrent.CancellationException

class FansGroupsViewModel(
    val ownerUserId: Long,
    private val repository: GroupChatRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<FansGroupsState, FansGroupsEvent, FansGroupsEffect>(
    initialState = FansGroupsState(),
    dispatchers = dispatchers,
) {
    override fun handleEvent(event: FansGroupsEvent) {
        when (event) {
            FansGroupsEvent.Refresh -> load(more = false)
            FansGroupsEvent.LoadMore -> {
                if (currentState.hasMore) load(more = true)
            }
        }
    }

    private fun load(more: Boolean) {
        val now = currentState
        // Only one request runs at a time, so a Refresh during a load-more is dropped rather than
        // queued.
        if (now.loading || now.refreshing || now.loadingMore) return
        // Example: with page 3 loaded, LoadMore requests page 4, while Refresh always requests
        // page 1.
        val nextPage = if (more) now.page + 1 else 1
        // loading marks a first load into an empty list, and refreshing marks a reload over groups
        // already shown.
        updateState {
            copy(
                loading = groups.isEmpty(),
                refreshing = !more && groups.isNotEmpty(),
                loadingMore = more,
                error = null,
            )
        }
        launch {
            val result = try {
                repository.publicGroups(ownerUserId, nextPage)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not turned into an error state.
                throw e
            } catch (e: Throwable) {
                ApiResult.Error(0, "群聊加载失败，请重试")
            }
            when (result) {
                is ApiResult.Success -> updateState {
                    // page only advances on success, so a failed LoadMore retries the same page
                    // next time.
                    copy(
                        // Drop groups already listed on an earlier page
                        groups = (if (more) groups + result.data.items else result.data.items).distinctBy { it.chatCode },
                        loading = false,
                        refreshing = false,
                        loadingMore = false,
                        page = nextPage,
                        hasMore = result.data.hasMore,
                    )
                }
                else -> {
                    // Any non-Success result without an Error message falls back to a fixed text.
                    val message = (result as? ApiResult.Error)?.message ?: "网络连接失败，请重试"
                    updateState { copy(loading = false, refreshing = false, loadingMore = false, error = message) }
                    sendEffect(FansGroupsEffect.Message(message))
                }
            }
        }
    }
}
