package com.garderex.userapp.feature.home

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.util.toSafeUserMessage

/**
 * Requests the first load, then collects the view model's effects, passing each toast's text
 * through toSafeUserMessage into message.
 */
internal suspend fun collectMerchantStoreEffects(
    viewModel: MerchantStoreViewModel,
    message: MutableState<String?>,
) {
    viewModel.sendEvent(MerchantStoreEvent.Load)
    viewModel.effect.collect { effect ->
        when (effect) {
            is MerchantStoreEffect.ShowToast -> message.value = effect.message.toSafeUserMessage()
        }
    }
}
