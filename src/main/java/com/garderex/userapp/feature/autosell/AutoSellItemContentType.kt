/*
 * Maps a list index to the order at that index, then returns the content type the given function
 * produces for it.
 */
package com.garderex.userapp.feature.autosell

internal class AutoSellItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<com.garderex.userapp.domain.model.AutomatedOrder>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
