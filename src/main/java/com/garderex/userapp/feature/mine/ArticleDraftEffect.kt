package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEffect

/** 草稿箱 Effect。 */
sealed interface ArticleDraftEffect : UiEffect {
    /** Toast 提示 */
    data class ShowToast(val message: String) : ArticleDraftEffect
    /** 草稿已全部删除，返回上一页 */
    data object AllDeleted : ArticleDraftEffect
}
