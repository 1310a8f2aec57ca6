/*
 * Pairs a search keyword with an optional badge, null meaning none.
 */
package com.garderex.userapp.feature.product

data class HotSearchMock(
    val keyword: String,
    val badge: SearchBadge? = null,
)
