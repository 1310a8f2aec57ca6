/*
 * Defines the closed set of events the article feed screen can emit as UiEvent, so an exhaustive
 * when over it must handle every case.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.Article

sealed interface ArticleFeedEvent : UiEvent {
    data object Load : ArticleFeedEvent
    /**
     * Refresh, LoadMore and SelectTab each name their target tab instead of relying on a
     * current-tab state.
     */
    data class Refresh(val tab: ArticleTab) : ArticleFeedEvent
    data class LoadMore(val tab: ArticleTab) : ArticleFeedEvent
    data class SelectTab(val tab: ArticleTab) : ArticleFeedEvent
    data class VisibilityChanged(val visible: Boolean) : ArticleFeedEvent
    data class SelectDiscoverSection(val section: ArticleDiscoverSection) : ArticleFeedEvent
    data class SelectDiscoverSort(val sort: ArticleDiscoverSort) : ArticleFeedEvent
    data class ToggleLike(val articleId: Long) : ArticleFeedEvent
    data class AccountChanged(val userId: Long?) : ArticleFeedEvent
    /**
     * Carries the whole Article rather than only its id, unlike ToggleLike.
     */
    data class BlockAuthor(val article: Article) : ArticleFeedEvent
    data class ReportArticle(val article: Article) : ArticleFeedEvent
}
