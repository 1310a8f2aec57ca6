/*
 * Fetches one page of group-buy orders or activities and merges it into the view model state. Each
 * call carries a revision, and results, errors and loading resets are applied only while that
 * revision is still current, so a newer request supersedes an older one. Cancellation is rethrown
 * rather than shown as an error.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.GroupBuyV1Activity
import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.domain.model.GroupBuyV1Page
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

internal suspend fun GroupBuyV1ViewModel.loadListPage(
    pageType: String,
    pageNumber: Int,
    status: String,
    revision: Long,
    activityTab: String,
    more: Boolean
) {
    try {
        // Orders need a session: without one, the login effect is sent and nothing is fetched, but
        // the finally block still clears the loading flags.
        if (pageType == "orders" && auth.observeSession().first() == null) {
            sendEffect(GroupBuyV1Effect.Login)
            return
        }
        if (pageType == "orders") {
            val page = require(repository.orders(pageNumber, status))
            // The result is dropped unless isCurrentListRequest accepts this revision, page type,
            // status and tab.
            if (isCurrentListRequest(revision, pageType, status, activityTab)) {
                page.items.firstOrNull()?.let { syncServerTime(it.serverTime) }
                updateState { it.withOrdersPage(more, page, pageNumber) }
            }
        } else {
            val page = require(repository.activities(pageNumber, activityTab))
            if (isCurrentListRequest(revision, pageType, status, activityTab)) {
                page.items.firstOrNull()?.let { syncServerTime(it.serverTime) }
                updateState { it.withActivitiesPage(more, page, pageNumber) }
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so a cancelled load never sets an error message.
        throw error
    } catch (error: Exception) {
        if (revision == listRevision) updateState { it.withLoadError(more, error) }
    } finally {
        // Loading flags are only cleared while this request is still the latest one.
        if (revision == listRevision) updateState { it.clearLoading() }
    }
}

/**
 * On load-more, the page is appended and duplicates by no keep their first occurrence. An empty
 * page ends paging; for example, 10 merged orders with a total of 25 gives hasMore true.
 */
private fun GroupBuyV1State.withOrdersPage(more: Boolean, page: GroupBuyV1Page<GroupBuyV1Order>, pageNumber: Int) =
    copy(
        error = "",
        orders = (if (more) orders + page.items else page.items).distinctBy { it.no },
        listPage = pageNumber,
        hasMore = page.items.isNotEmpty() && (if (more) orders + page.items else page.items).distinctBy { it.no }.size < page.total,
        listLoadMoreError = ""
    )

private fun GroupBuyV1State.withActivitiesPage(more: Boolean, page: GroupBuyV1Page<GroupBuyV1Activity>, pageNumber: Int) =
    copy(
        error = "",
        activities = (if (more) activities + page.items else page.items).distinctBy { it.id },
        listPage = pageNumber,
        hasMore = page.items.isNotEmpty() && (if (more) activities + page.items else page.items).distinctBy { it.id }.size < page.total,
        listLoadMoreError = ""
    )

private fun GroupBuyV1State.withLoadError(more: Boolean, error: Exception) = copy(
    error = if (more) this.error else error.message.toSafeUserMessage("加载失败，请重试"),
    listLoadMoreError = if (more) error.message.toSafeUserMessage("加载失败，请重试") else ""
)

private fun GroupBuyV1State.clearLoading() = copy(listLoading = false, listLoadingMore = false, listRefreshing = false)
