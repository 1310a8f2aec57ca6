/*
 * Drives the group-buy list screen. Events arrive in handleEvent, which starts paged activity
 * loads, switches groups, fetches the rules text once, or emits navigation, share and error
 * effects. Each load bumps a shared request counter and cancels the previous job, so only the
 * newest response may change state. The loading flags in state stop a second load from starting
 * while one is in flight. The first successful response also fixes the group tabs and may pick a
 * default group and reload for it. Helpers at the end turn results into user messages and doubles
 * into two-decimal price text.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.share.AppShareContent
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.GroupBuyActivity
import com.garderex.userapp.domain.model.GroupBuyGroup
import com.garderex.userapp.domain.repository.GroupBuyRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.navigation.H5Routes
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal class GroupBuyViewModel(
    private val repository: GroupBuyRepository,
    private val settingsRepository: SettingsRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<GroupBuyState, GroupBuyEvent, GroupBuyEffect>(GroupBuyState(), dispatchers) {

    /**
     * Makes Load act only once per ViewModel; Refresh is not gated by it.
     */
    private var loaded = false
    private var activitiesJob: Job? = null
    /**
     * Bumped by every load and group switch; a response whose captured id differs from this one
     * was superseded and is dropped.
     */
    private var activitiesRequestId = 0L

    override fun handleEvent(event: GroupBuyEvent) {
        when (event) {
            // Rules text is fetched only on this first Load, never on Refresh.
            GroupBuyEvent.Load -> if (!loaded) { loaded = true; load(reset = true, refresh = false); loadRules() }
            GroupBuyEvent.Refresh -> load(reset = true, refresh = true)
            // Checked here as well as in load, so LoadMore is ignored when the last page came back
            // short or any load is running.
            GroupBuyEvent.LoadMore -> if (currentState.hasMore && !currentState.isLoading && !currentState.isRefreshing && !currentState.isLoadingMore) load(reset = false, refresh = false)
            is GroupBuyEvent.SelectGroup -> if (event.index != currentState.selectedGroupIndex) {
                activitiesRequestId += 1
                activitiesJob?.cancel()
                // Clears all loading flags before calling load, whose guard would otherwise return
                // early if the cancelled request had left one set.
                updateState { it.copy(activities = emptyList(), selectedGroupIndex = event.index, selectedPeople = event.people, error = null, loadMoreError = null, page = 0, hasMore = true, isLoadingMore = false, isLoading = false, isRefreshing = false) }
                load(reset = true, refresh = false)
            }
            is GroupBuyEvent.OpenDetail -> sendEffect(GroupBuyEffect.NavigateToDetail(event.activityId))
            GroupBuyEvent.OpenOrders -> sendEffect(GroupBuyEffect.NavigateToOrders)
            is GroupBuyEvent.Share -> share(event.activity)
        }
    }

    private fun load(reset: Boolean, refresh: Boolean) {
        // Only one load runs at a time: a Refresh that arrives during a first load is dropped, not
        // queued.
        if (currentState.isLoading || currentState.isRefreshing || currentState.isLoadingMore) return
        val people = currentState.selectedPeople
        // state.page only advances on success, so a failed load-more retries the same page; after
        // page 2 has loaded and page 3 fails, page is still 2 and the next LoadMore asks for 3
        // again.
        val page = if (reset) 1 else currentState.page + 1
        activitiesRequestId += 1
        val requestId = activitiesRequestId
        activitiesJob?.cancel()
        updateState {
            when {
                refresh -> it.copy(isRefreshing = true, error = null, loadMoreError = null)
                reset -> it.copy(isLoading = true, error = null, loadMoreError = null)
                else -> it.copy(isLoadingMore = true, loadMoreError = null)
            }
        }
        activitiesJob = launch {
            val result = withContext(dispatchers.io) { repository.getActivities(page, PAGE_SIZE, people) }
            // Drop responses that belong to an outdated request or group selection.
            if (requestId != activitiesRequestId || currentState.selectedPeople != people) return@launch
            when (result) {
                is ApiResult.Success -> {
                    val groups = result.data.groups
                    // True only before any groups are known and before a group has been chosen, so
                    // the default pick happens once.
                    val autoDefault = currentState.groups.isEmpty() && currentState.selectedGroupIndex < 0
                    val index = defaultGroupIndex(groups)
                    val selectedPeople = groups.getOrNull(index)?.people
                    // On first load, switch to the default group and reload if it differs from the requested one.
                    if (autoDefault && selectedPeople != null && selectedPeople != people) {
                        updateState { it.copy(groups = groups, selectedGroupIndex = index, selectedPeople = selectedPeople, activities = emptyList(), page = 0, hasMore = true, isRefreshing = false, isLoading = false, isLoadingMore = false, error = null, loadMoreError = null) }
                        // The flags were cleared just above so this recursive load passes its
                        // guard, and its new request id makes any stale result be ignored.
                        load(reset = true, refresh = false)
                        return@launch
                    }
                    // Groups are kept from the first response only. hasMore stays true while a
                    // page is full: 20 items means another page is tried, and 19 ends paging.
                    // Load-more pages are appended, with duplicates by id dropped.
                    updateState {
                        it.copy(
                            groups = it.groups.ifEmpty { groups },
                            selectedGroupIndex = if (autoDefault) index else it.selectedGroupIndex,
                            activities = if (reset) result.data.activities else (it.activities + result.data.activities).distinctBy { item -> item.id },
                            page = page,
                            hasMore = result.data.activities.size >= PAGE_SIZE,
                            isRefreshing = false,
                            isLoading = false,
                            isLoadingMore = false,
                            loadMoreError = null
                        )
                    }
                }
                else -> fail(result.messageOr("加载团购活动失败"), reset)
            }
        }
    }

    override fun onCleared() {
        // Cancelled before super.onCleared so that no in-flight load keeps running after the
        // ViewModel is cleared.
        activitiesJob?.cancel()
        super.onCleared()
    }

    private fun loadRules() {
        launch(dispatchers.io) {
            // Failures are ignored, so ruleHtml keeps its previous value.
            val result = settingsRepository.getAgreement("tg_code")
            if (result is ApiResult.Success) {
                val content = result.data.content
                updateState { it.copy(ruleHtml = content) }
            }
        }
    }

    private fun share(activity: GroupBuyActivity) {
        val spec = activity.specs.firstOrNull()
        // Group price is weight × laborCost + additionalFee of the first spec, with unparseable
        // fields counted as 0; for example "2", "30" and "5" give 65.0, shown as 65.00. Without
        // specs, the activity's priceYuan is used as is.
        val groupPrice = if (spec != null) {
            toMoneyText((spec.weight.toDoubleOrNull() ?: 0.0) * (spec.laborCost.toDoubleOrNull() ?: 0.0) + (spec.additionalFee.toDoubleOrNull() ?: 0.0))
        } else activity.priceYuan
        val link = H5Routes.legacyGroupBuy(activity.id)
        // Title, description, link, a combined text of all three and the first image (or empty)
        // are passed to AppShareContent.
        sendEffect(GroupBuyEffect.Share(AppShareContent("邀请您参加 ${activity.title}", "${activity.title}，团购价仅需 ¥$groupPrice", link, "邀请您参加 ${activity.title}\n${activity.title}，团购价仅需 ¥$groupPrice\n$link", activity.images.firstOrNull().orEmpty())))
    }

    private fun fail(message: String, reset: Boolean) {
        // A reset failure sets error only when no activities are shown, so an existing list stays
        // visible; a load-more failure goes to loadMoreErrorMessage instead.
        updateState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                error = if (reset && it.activities.isEmpty()) message else it.error,
                loadMoreError = if (!reset) message else null
            )
        }
        // The error effect is sent on every failure, whichever state field was set.
        sendEffect(GroupBuyEffect.ShowError(message))
    }

    private companion object {
        const val PAGE_SIZE = 20

        // Prefers the group titled "历史", then the second group, then the first.
        fun defaultGroupIndex(groups: List<GroupBuyGroup>): Int {
            val historyIndex = groups.indexOfFirst { it.title.contains("历史") }
            return when {
                historyIndex >= 0 -> historyIndex
                groups.size > 1 -> 1
                groups.isNotEmpty() -> 0
                else -> -1
            }
        }
    }
}

/**
 * Maps a failed result to text for the user: known network error types get fixed messages, while
 * UNKNOWN and any other result use the fallback.
 */
fun ApiResult<*>.messageOr(fallback: String): String = when (this) {
    is ApiResult.Error -> message.toSafeUserMessage(fallback)
    is ApiResult.NetworkError -> when (type) {
        NetworkErrorType.TIMEOUT -> "请求超时，请稍后重试"
        NetworkErrorType.NO_CONNECTION -> "网络连接异常，请检查网络后重试"
        NetworkErrorType.SERVER_ERROR -> "服务暂时不可用，请稍后重试"
        NetworkErrorType.UNKNOWN -> fallback
    }
    else -> fallback
}

fun toMoneyText(value: Double): String {
    // Truncates to whole cents. The tiny addend stops a product that lands just below a cent from
    // losing it, so 1989.9999999998 becomes 1990 and prints 19.90, while 12.345 still gives 12.34.
    val cents = ((value * 100.0) + 0.000001).toLong()
    return "${cents / 100}.${(cents % 100).toString().padStart(2, '0')}"
}
