/*
 * Maps a row index to a key by applying key to items[index]; an index out of range throws.
 */
package com.garderex.userapp.feature.order

internal class LockPriceKeyAt(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(
        index: Int,
    ): Any = key(items[index])
}
