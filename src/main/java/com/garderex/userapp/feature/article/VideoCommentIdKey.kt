/*
 * Maps an ArticleComment to its id, for use as an item key.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.domain.model.ArticleComment

private data object VideoCommentIdKey : (ArticleComment) -> Long {
    override fun invoke(comment: ArticleComment) = comment.id
}
