/*
 * Always returns null, and its `Nothing?` return type lets it fill any nullable content-type slot.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.domain.model.ArticleComment

// Default content type for comment list items: no specific type.
private object NullContentType : (ArticleComment?) -> Nothing? {
    override fun invoke(reply: ArticleComment?): Nothing? = null
}
