/*
 * Lists every action the article search screen can send as a UiEvent; being sealed, a when over it
 * can cover all cases without an else branch. Events with data carry only a tab, keyword, category
 * or id, while the data objects are parameterless signals for refresh, paging, search, clearing
 * and retries.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiEvent

sealed interface ArticleSearchEvent : UiEvent {
    data class SelectTab(val tab: ArticleSearchTab) : ArticleSearchEvent
    data class KeywordChanged(val value: String) : ArticleSearchEvent
    data class SelectProductCategory(val categoryId: Long?) : ArticleSearchEvent
    data class SelectProductKeyword(val keyword: String) : ArticleSearchEvent
    data object Refresh : ArticleSearchEvent
    data object LoadMore : ArticleSearchEvent
    data object Search : ArticleSearchEvent
    data object ClearKeyword : ArticleSearchEvent
    data object ClearProductHistory : ArticleSearchEvent
    data class ArticleClicked(val articleId: Long) : ArticleSearchEvent
    data class UserClicked(val userId: Long) : ArticleSearchEvent
    /**
     * Takes a String id, matching ArticleSearchGroup.id, unlike the Long ids carried by the other
     * click events.
     */
    data class GroupClicked(val groupId: String) : ArticleSearchEvent
    data class ProductClicked(val productId: Long) : ArticleSearchEvent
    data class ToggleFollow(val userId: Long) : ArticleSearchEvent
    data object RetryOfficialUser : ArticleSearchEvent
    data object RetryRecommendations : ArticleSearchEvent
    data object RetryProductCategories : ArticleSearchEvent
}
