/*
 * Turns a per-application key function into an index-based lookup over a fixed list of
 * applications.
 */
package com.garderex.userapp.feature.message

@PublishedApi
internal class PendingItemKey(
    private val key: (GroupApprovalApplication) -> Any?,
    private val items: List<GroupApprovalApplication>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
