/*
 * Fetches the mini-program config and copies its pickup shop name, address and business hours into
 * the checkout state, clearing the loading flag. A result is applied only while the caller's
 * generation still equals pickupInfoGeneration.
 */
package com.garderex.userapp.feature.wallet

import java.util.concurrent.CancellationException

internal suspend fun PickupCheckoutViewModel.loadPickupInfo(generation: Long) {
    // runCatching also traps coroutine cancellation, so the failure branch must rethrow it first.
    // Null config fields become empty strings.
    runCatching { miniProgramConfigApi.getConfig() }
        .onSuccess { config ->
            if (generation == pickupInfoGeneration) {
                updateState { state ->
                    state.copy(
                        pickupStoreName = config.pickupShopName.orEmpty(),
                        pickupStoreAddress = config.pickupAddress.orEmpty(),
                        pickupStoreHours = config.pickupBusinessHours.orEmpty(),
                        pickupInfoLoading = false,
                    )
                }
            }
        }
        .onFailure { error ->
            // 协程取消不当作加载失败处理，继续向上抛出。
            if (error is CancellationException) throw error
            // 已有更新的请求时丢弃本次结果。
            if (generation != pickupInfoGeneration) return@onFailure
            updateState { state ->
                state.copy(
                    pickupInfoLoading = false,
                    pickupInfoError = "自提点信息加载失败，请重试",
                )
            }
        }
}
