/*
 * Builds a product share poster and then saves it to the photo library or shares it. On creation
 * it generates a QR code from the share URL off the main thread. A successful ImageLoaded event
 * enables export. Export marks the model busy and emits a Capture effect, and the UI answers with
 * Captured or CaptureFailed. Captured bytes are then saved or shared, and busy is cleared
 * afterwards.
 */
package com.garderex.userapp.feature.share

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.platform.PhotoLibrarySaver
import com.garderex.userapp.core.platform.generateQrCodePng
import com.garderex.userapp.core.platform.sharePosterImage
import com.garderex.userapp.core.util.toSafeUserMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

class ProductShareViewModel(
    private val data: ProductShareData,
) : MviViewModel<ProductShareState, ProductShareEvent, ProductShareEffect>(ProductShareState()) {

    init {
        prepare()
    }

    override fun handleEvent(event: ProductShareEvent) {
        when (event) {
            // Retry is ignored while an export or a QR generation is running, so two prepare jobs
            // never overlap.
            ProductShareEvent.Retry -> if (!currentState.busy && !currentState.preparing) prepare()
            is ProductShareEvent.ImageLoaded -> updateState { it.copy(imageReady = event.success, imageError = !event.success) }
            is ProductShareEvent.Export -> if (currentState.canExport) {
                updateState { it.copy(busy = true) }
                sendEffect(ProductShareEffect.Capture(event.action))
            }
            ProductShareEvent.CaptureFailed -> {
                updateState { it.copy(busy = false) }
                sendEffect(ProductShareEffect.Message("海报生成失败，请重试"))
            }
            is ProductShareEvent.Captured -> if (currentState.busy) launch {
                try {
                    val message = when (event.action) {
                        PosterAction.SAVE ->
                            PhotoLibrarySaver()
                                .saveImageBytes(event.bytes, "product_${data.business.name}_${data.productId}.png", "image/png")
                                .message

                        PosterAction.SHARE ->
                            event.bytes.sharePosterImage().exceptionOrNull()?.let { it.message.toSafeUserMessage("无法打开图片分享，请重试") }
                    }
                    message?.let { sendEffect(ProductShareEffect.Message(it)) }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (error: Exception) {
                    sendEffect(ProductShareEffect.Message(error.message.toSafeUserMessage("海报操作失败，请重试")))
                } finally {
                    // Runs on success, failure and cancellation, so Export is never left blocked.
                    updateState { it.copy(busy = false) }
                }
            }
        }
    }

    private fun prepare() {
        // canExport stays false until the next successful ImageLoaded, and retryKey changes on
        // every prepare, for example from 0 to 1.
        updateState { it.copy(preparing = true, imageReady = false, imageError = false, retryKey = it.retryKey + 1, error = null) }
        launch {
            val qr = withContext(dispatchers.default) { generateQrCodePng(data.shareUrl, 512) }
            // A null QR result ends preparing but sets an error message.
            updateState { it.copy(qrPng = qr, preparing = false, error = if (qr == null) "二维码生成失败，请重试" else null) }
        }
    }
}
