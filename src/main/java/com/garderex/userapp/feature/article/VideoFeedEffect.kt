/*
 * One-shot effects a video feed emits to the UI: toasts, comment-posted notices and login
 * navigation.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiEffect

sealed interface VideoFeedEffect : UiEffect {
    data class ShowToast(val message: String) : VideoFeedEffect

    /** 评论发表成功 */
    data class CommentAdded(val videoId: Long) : VideoFeedEffect

    /** 跳转登录页 */
    data object NavigateToLogin : VideoFeedEffect
}
