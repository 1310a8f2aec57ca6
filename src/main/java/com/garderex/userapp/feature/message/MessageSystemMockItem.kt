/*
 * Holds four preformatted display strings for one system message row.
 */
package com.garderex.userapp.feature.message

data class MessageSystemMockItem(
    val iconGlyph: String,
    val title: String,
    val description: String,
    val time: String,
)
