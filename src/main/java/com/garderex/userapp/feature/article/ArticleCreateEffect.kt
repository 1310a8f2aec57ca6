/*
 * One-shot results of publishing or editing, which ArticleCreateEffectCollector turns into toasts
 * or navigation callbacks.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiEffect

/** 图文发布/编辑 Effect。 */
sealed interface ArticleCreateEffect : UiEffect {
    data object PublishSuccess : ArticleCreateEffect
    data object RequireRealName : ArticleCreateEffect
    data class ShowToast(val message: String) : ArticleCreateEffect
}
