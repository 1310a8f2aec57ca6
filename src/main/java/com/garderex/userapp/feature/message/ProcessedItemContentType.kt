/*
 * Maps a list index to the content type that the given function computes for the processed
 * application at that index.
 */
package com.garderex.userapp.feature.message

@PublishedApi
internal class ProcessedItemContentType(
    private val contentType: (GroupApprovalApplication) -> Any?,
    private val items: List<GroupApprovalApplication>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
