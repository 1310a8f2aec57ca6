/*
 * Turns an item content-type function into an index-based one via items[index]; null passes
 * through.
 */
package com.garderex.userapp.feature.mine

private class FollowListContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
