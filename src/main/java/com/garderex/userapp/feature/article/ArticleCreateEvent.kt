/*
 * User intents for the publish/edit screen, each carrying only its input: new text, an image
 * position, a draft flag or the article id to load.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiEvent

/** 图文发布/编辑 Event。 */
sealed interface ArticleCreateEvent : UiEvent {
    data class TitleChanged(val value: String) : ArticleCreateEvent
    data class ContentChanged(val value: String) : ArticleCreateEvent
    data object PickImage : ArticleCreateEvent
    data class RemoveImage(val index: Int) : ArticleCreateEvent
    /**
     * asDraft defaults to false, so a bare Submit() is a non-draft submission.
     */
    data class Submit(val asDraft: Boolean = false) : ArticleCreateEvent

    /** 进入编辑模式，加载指定图文。 */
    data class LoadForEdit(val articleId: Long) : ArticleCreateEvent
}
