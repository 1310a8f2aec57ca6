/*
 * Maps a list index to the content type that the given function computes for the application at
 * that index.
 */
package com.garderex.userapp.feature.message

@PublishedApi
internal class PendingItemContentType(
    private val contentType: (GroupApprovalApplication) -> Any?,
    private val items: List<GroupApprovalApplication>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
