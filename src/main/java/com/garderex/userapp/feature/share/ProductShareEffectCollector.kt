/*
 * Handles share-screen effects. A Message effect is written into the shared message state. A
 * Capture effect waits a frame, renders the graphics layer to a bitmap, encodes it to PNG on
 * Dispatchers.Default, and reports the result to the view model as Captured or CaptureFailed.
 */
package com.garderex.userapp.feature.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.garderex.userapp.core.platform.encodePosterPng
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** 副作用处理（消息 / 捕获导出 PNG）。 */
internal class ProductShareEffectCollector(
    private val layer: GraphicsLayer,
    private val vm: ProductShareViewModel,
    private val message: MutableState<String?>,
) : FlowCollector<ProductShareEffect> {
    override suspend fun emit(effect: ProductShareEffect) {
        when (effect) {
            is ProductShareEffect.Message -> message.value = effect.text
            is ProductShareEffect.Capture -> try {
                // Suspends until the next frame, so the layer is read only after a draw pass has
                // run.
                withFrameNanos { }
                val bitmap = layer.toImageBitmap()
                val png = withContext(Dispatchers.Default) {
                    bitmap.encodePosterPng()
                }
                // A null or empty encoding counts as a failure, just as a thrown exception does.
                if (png == null || png.isEmpty()) {
                    vm.sendEvent(ProductShareEvent.CaptureFailed)
                } else {
                    vm.sendEvent(ProductShareEvent.Captured(png, effect.action))
                }
            } catch (c: CancellationException) {
                // 取消必须原样向上抛，不能当作捕获失败处理。
                throw c
            } catch (e: Exception) {
                // Any other exception also becomes CaptureFailed. Unless the capture is cancelled,
                // each Capture effect sends the view model exactly one event.
                vm.sendEvent(ProductShareEvent.CaptureFailed)
            }
        }
    }
}
