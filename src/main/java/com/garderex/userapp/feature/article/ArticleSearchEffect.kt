/*
 * Sealed set of article search effects; a `when` over ArticleSearchEffect can be exhaustive
 * without an else branch.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiEffect

sealed interface ArticleSearchEffect : UiEffect {
    data class ShowToast(val message: String) : ArticleSearchEffect
    data class OpenUser(val userId: Long) : ArticleSearchEffect
    data class OpenProduct(val productId: Long) : ArticleSearchEffect
    /**
     * OpenGroupChat carries a whole ArticleSearchGroup, while OpenJoinGroup carries only a String
     * id, unlike the Long ids elsewhere.
     */
    data class OpenGroupChat(val group: ArticleSearchGroup) : ArticleSearchEffect
    data class OpenJoinGroup(val groupId: String) : ArticleSearchEffect
    data class OpenArticle(val articleId: Long) : ArticleSearchEffect
}
