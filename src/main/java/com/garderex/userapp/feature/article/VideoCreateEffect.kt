/*
 * Gives the one-shot UI effects of video creation: a toast message, a real-name verification
 * prompt, and publish success.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiEffect

// --- MVI: UI 副作用（Toast / 导航）---

sealed interface VideoCreateEffect : UiEffect {
    data class ShowToast(val message: String) : VideoCreateEffect
    data object RequireRealName : VideoCreateEffect
    /** 发布成功 */
    data object PublishSuccess : VideoCreateEffect
}
