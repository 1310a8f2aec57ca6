/*
 * Index-based content type lookup that reads the room at the index and returns its content type,
 * which may be null.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.LiveRoom

internal class ItemContentType(
    private val contentType: (LiveRoom) -> Any?,
    private val items: List<LiveRoom>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
