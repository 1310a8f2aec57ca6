/*
 * Click handler that forwards the bound article's author user id to the user click callback.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.domain.model.Article

private class FollowedAuthorsRowUserClick(
    private val onUserClick: (Long) -> Unit,
    private val article: Article,
) : () -> Unit {
    override fun invoke() {
        onUserClick(article.userId)
    }
}
