/*
 * The two article feed tabs, FOLLOW and DISCOVER.
 */
package com.garderex.userapp.feature.article

enum class ArticleTab {
    FOLLOW,
    DISCOVER,
}
