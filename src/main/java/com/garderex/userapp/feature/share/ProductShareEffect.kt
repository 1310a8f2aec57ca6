/*
 * One-shot effects that ask the UI to screenshot the poster for an action, or to show a message.
 */
package com.garderex.userapp.feature.share

import com.garderex.userapp.core.mvi.UiEffect

sealed interface ProductShareEffect : UiEffect {
    /** 交给 UI 层截图 */
    data class Capture(val action: PosterAction) : ProductShareEffect
    data class Message(val text: String) : ProductShareEffect
}
