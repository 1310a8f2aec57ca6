/*
 * A sealed set of UI events for a paged list: first load, refresh, load the next page, and delete
 * one entry by its article id.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEvent

sealed interface ArticleDraftEvent : UiEvent {
    data object Load : ArticleDraftEvent
    data object Refresh : ArticleDraftEvent
    data object LoadMore : ArticleDraftEvent
    data class Delete(val articleId: Long) : ArticleDraftEvent
}
