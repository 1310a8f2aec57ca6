/*
 * Turns an item key function into an index-based one via items[index].
 */
package com.garderex.userapp.feature.mine

private class FollowListKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
