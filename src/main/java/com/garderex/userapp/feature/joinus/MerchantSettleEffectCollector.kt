/*
 * Turns one-shot merchant settlement effects into screen actions: toasts go into a Compose state
 * that the screen reads, and a successful submit leaves the screen.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.util.toSafeUserMessage

import kotlinx.coroutines.flow.FlowCollector

/** 收集 MerchantSettleEffect：显示 toast，或提交成功后返回。 */
internal class MerchantSettleEffectCollector(
    private val toastState: MutableState<String?>,
    private val onBack: () -> Unit,
) : FlowCollector<MerchantSettleEffect> {
    override suspend fun emit(value: MerchantSettleEffect) {
        when (value) {
            is MerchantSettleEffect.ShowToast -> toastState.value = value.message.toSafeUserMessage()
            MerchantSettleEffect.SubmitSuccess -> onBack()
        }
    }
}
