/*
 * Lists the user intents for creating or editing a video article: field edits, picking or removing
 * the video and cover, loading an existing article, and submitting.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiEvent

// --- MVI: 意图 ---

sealed interface VideoCreateEvent : UiEvent {
    data class TitleChanged(val value: String) : VideoCreateEvent
    data class ContentChanged(val value: String) : VideoCreateEvent
    data object PickVideo : VideoCreateEvent
    data object RemoveVideo : VideoCreateEvent
    data object PickCover : VideoCreateEvent
    data object RemoveCover : VideoCreateEvent
    /** 按文章 ID 加载以供编辑 */
    data class LoadForEdit(val articleId: Long) : VideoCreateEvent
    /**
     * asDraft defaults to false, so a bare Submit() is the non-draft submission.
     */
    data class Submit(val asDraft: Boolean = false) : VideoCreateEvent
}
