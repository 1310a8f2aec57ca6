/*
 * A suspend predicate that is true only for indices strictly greater than latestIndex.
 */
package com.garderex.userapp.feature.message

private class LatestIndexPredicate(
    private val latestIndex: Int,
) : suspend (Int) -> Boolean {
    override suspend fun invoke(index: Int): Boolean {
        return index > latestIndex
    }
}
