package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiEffect

/** 图文详情 Effect。 */
sealed interface ArticleDetailEffect : UiEffect {
    /** 需要登录 */
    data object NavigateToLogin : ArticleDetailEffect
    /** 需要实名认证 */
    data object RequireRealName : ArticleDetailEffect
    /** Toast 提示 */
    data class ShowToast(val message: String) : ArticleDetailEffect
    /** 评论提交成功 */
    data object CommentSubmitted : ArticleDetailEffect
    /** 拉黑后关闭页面 */
    data object CloseAfterBlock : ArticleDetailEffect
}
