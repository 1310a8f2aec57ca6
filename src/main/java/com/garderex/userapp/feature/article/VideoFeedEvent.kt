/*
 * User actions the video feed screen handles, sealed so a when over them can be exhaustive: feed
 * loading, paging, likes, collects and the comment sheet.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiEvent

sealed interface VideoFeedEvent : UiEvent {
    /**
     * Object events carry no data, while class events carry the video id or page index they act
     * on.
     */
    data object Load : VideoFeedEvent
    data object Refresh : VideoFeedEvent

    /** 重试加载 */
    data object Retry : VideoFeedEvent

    /** 切换视频 */
    data class PageChanged(val index: Int) : VideoFeedEvent

    /** 点赞/取消点赞 */
    data class ToggleLike(val videoId: Long) : VideoFeedEvent

    /** 收藏/取消收藏 */
    data class ToggleCollect(val videoId: Long) : VideoFeedEvent

    /** 打开评论弹窗 */
    data class OpenComments(val videoId: Long) : VideoFeedEvent

    /** 关闭评论弹窗 */
    data object CloseComments : VideoFeedEvent

    /** 发表评论 */
    data class AddComment(val videoId: Long, val content: String) : VideoFeedEvent

    /** 加载更多评论 */
    data object LoadMoreComments : VideoFeedEvent

    /** 刷新评论列表 */
    data object RefreshComments : VideoFeedEvent

    /** 重试加载更多评论 */
    data object RetryLoadMore : VideoFeedEvent
}
