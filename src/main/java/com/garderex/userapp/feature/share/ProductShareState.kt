/*
 * Holds the product share screen's UI state. canExport combines the flags, so export is offered
 * only when the QR PNG is present, the image is ready, preparation has finished and no capture is
 * running.
 */
package com.garderex.userapp.feature.share

import com.garderex.userapp.core.mvi.UiState

data class ProductShareState(
    val qrPng: ByteArray? = null,
    val preparing: Boolean = true,
    val imageReady: Boolean = false,
    val imageError: Boolean = false,
    /** 捕获期间锁定导出按钮。 */
    val busy: Boolean = false,
    val retryKey: Int = 0,
    val error: String? = null,
) : UiState {
    /** 二维码已拿到 && 图片已就绪 && 不在准备中 && 无捕获进行 才可导出。 */
    val canExport: Boolean get() = qrPng != null && imageReady && !preparing && !busy
}
