/*
 * Inputs to the share screen. An Export asks the UI for a capture, and the UI answers with
 * Captured, carrying the image bytes and the same action, or with CaptureFailed.
 */
package com.garderex.userapp.feature.share

import com.garderex.userapp.core.mvi.UiEvent

sealed interface ProductShareEvent : UiEvent {
    data object Retry : ProductShareEvent
    /** 图片加载结果 */
    data class ImageLoaded(val success: Boolean) : ProductShareEvent
    /** 触发导出截图 */
    data class Export(val action: PosterAction) : ProductShareEvent
    /** UI 层截图完成 */
    data class Captured(val bytes: ByteArray, val action: PosterAction) : ProductShareEvent
    data object CaptureFailed : ProductShareEvent
}
