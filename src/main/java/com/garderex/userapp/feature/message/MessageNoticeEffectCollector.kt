/*
 * Only toast effects change state, and every other effect is dropped.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集通知页 effect，把 [MessageNoticeEffect.ShowToast] 的文案写入 Toast 状态。
 */
internal class MessageNoticeEffectCollector(
    private val toast: MutableState<String?>,
) : FlowCollector<MessageNoticeEffect> {
    override suspend fun emit(value: MessageNoticeEffect) {
        if (value is MessageNoticeEffect.ShowToast) {
            // Each toast overwrites the previous text, so only the latest message is held.
            toast.value = value.message
        }
    }
}
