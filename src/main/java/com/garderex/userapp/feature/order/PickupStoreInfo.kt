/*
 * Pickup store details with fallback text for every field and an optional error message.
 */
package com.garderex.userapp.feature.order

data class PickupStoreInfo(
    val name: String = "平台自提点",
    val address: String = "门店地址请联系客服确认",
    val phone: String = "请联系客服确认",
    val businessHours: String = "请联系客服确认",
    val error: String? = null,
)
