/*
 * Turns each StoreGoldEffect into a UI side effect: toasts go into the shared toastState,
 * navigation effects call the injected callbacks, and address copies write to the clipboard. The
 * when covers all four effect kinds, so adding a kind means adding a branch here.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.flow.FlowCollector

/** 收集 [StoreGoldEffect] 并转为 Toast / 跳转 / 剪贴板。 */
internal class StoreGoldEffectCollector(
    private val onMailOrders: (Int) -> Unit,
    private val onStockRecords: () -> Unit,
    private val clipboard: ClipboardManager,
    private val toastState: MutableState<String?>,
) : FlowCollector<StoreGoldEffect> {
    override suspend fun emit(effect: StoreGoldEffect) {
        when (effect) {
            is StoreGoldEffect.ShowToast -> toastState.value = effect.message.toSafeUserMessage()
            is StoreGoldEffect.NavigateToMailOrders -> onMailOrders(effect.status ?: 0)
            StoreGoldEffect.NavigateToStockRecords -> onStockRecords()
            is StoreGoldEffect.CopyAddress -> {
                // The clipboard is written first, then a fixed success toast is set in toastState.
                clipboard.setText(AnnotatedString(effect.text))
                toastState.value = "复制成功"
            }
        }
    }
}
