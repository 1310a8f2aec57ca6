/*
 * Pickup store details with fallback text for every field and an optional error message.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.dto.MiniProgramConfigDto
import java.util.concurrent.CancellationException

data class PickupStoreInfo(
    val name: String = "平台自提点",
    val address: String = "门店地址请联系客服确认",
    val phone: String = "请联系客服确认",
    val businessHours: String = "请联系客服确认",
    val error: String? = null,
)

/*
 * Builds pickup store details from the mini-program config, putting fallback text in place of
 * blank fields, and loads them so that a failed request returns a PickupStoreInfo carrying an
 * error message instead of throwing.
 */

/** 后端字段为空或空白时使用兜底文案。 */
fun MiniProgramConfigDto.toPickupStoreInfo(): PickupStoreInfo = PickupStoreInfo(
    name = pickupShopName?.takeIf { it.isNotBlank() } ?: "平台自提点",
    address = pickupAddress?.takeIf { it.isNotBlank() } ?: "门店地址请联系客服确认",
    phone = pickupPhone?.takeIf { it.isNotBlank() } ?: "请联系客服确认",
    businessHours = pickupBusinessHours?.takeIf { it.isNotBlank() } ?: "请联系客服确认"
)

suspend fun MiniProgramConfigApi.loadPickupStoreInfo(): PickupStoreInfo = try {
    getConfig().toPickupStoreInfo()
} catch (e: CancellationException) {
    // Cancellation is rethrown so the calling coroutine still stops instead of showing the
    // load-failure message.
    throw e
} catch (e: Exception) {
    PickupStoreInfo(
        error = "门店信息加载失败，请点击重试或联系客服确认"
    )
}
