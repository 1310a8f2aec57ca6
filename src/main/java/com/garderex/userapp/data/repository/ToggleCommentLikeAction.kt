/*
 * Binds one comment id; each invocation toggles that comment's like through the API.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.api.ArticleApi

class ToggleCommentLikeAction(private val api: ArticleApi, private val commentId: Long) {
    suspend operator fun invoke() {
        api.toggleCommentLike(commentId)
    }
}
