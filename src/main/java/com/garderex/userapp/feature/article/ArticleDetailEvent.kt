/*
 * Defines the closed set of user actions on the article detail screen as UiEvent values; actions
 * without data are singleton objects, while comment actions carry ids. Because the interface is
 * sealed, an exhaustive `when` must handle any newly added event.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiEvent

sealed interface ArticleDetailEvent : UiEvent {
    data object Load : ArticleDetailEvent
    data object Refresh : ArticleDetailEvent
    /** 加载更多评论 */
    data object LoadMoreComments : ArticleDetailEvent
    /** 点赞/取消点赞 */
    data object ToggleLike : ArticleDetailEvent
    /**
     * 发表评论或回复。
     */
    data class AddComment(
        val content: String,
        val parentId: Long? = null,
        val replyUserId: Long? = null,
        val oneLevelId: Long? = null,
    ) : ArticleDetailEvent

    /**
     * Each of these comment actions identifies its target only by commentId, so handlers must look
     * the comment up themselves.
     */
    data class LikeComment(val commentId: Long) : ArticleDetailEvent
    data class ReportComment(val commentId: Long) : ArticleDetailEvent
    data class BlockCommentAuthor(val commentId: Long) : ArticleDetailEvent
    data class DeleteComment(val commentId: Long) : ArticleDetailEvent
    /** 关注/取消关注 */
    data object ToggleFollow : ArticleDetailEvent
    /** 收藏/取消收藏 */
    data object ToggleCollect : ArticleDetailEvent
    /** 举报文章 */
    data object ReportArticle : ArticleDetailEvent
    /** 屏蔽文章作者 */
    data object BlockArticleAuthor : ArticleDetailEvent
}
