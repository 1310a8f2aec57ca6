/*
 * Filters for the list, each with a display label and the review type sent to the server.
 */
package com.garderex.userapp.feature.review

enum class ReviewFilter(val label: String, val apiType: Int) {
    ALL("全部", 0),
    LATEST("最新", 0),
    WITH_IMAGES("有图", 0),
    POSITIVE("好评", 1),
    NEUTRAL("中评", 2),
    NEGATIVE("差评", 3),
}
