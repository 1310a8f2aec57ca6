package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiEffect

/** 图文流 Effect。 */
sealed interface ArticleFeedEffect : UiEffect {
    /** Toast 提示 */
    data class ShowToast(val message: String) : ArticleFeedEffect
}
