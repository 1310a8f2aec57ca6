package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.OrderConfirm
import com.garderex.userapp.domain.model.OrderConfirmItem
import com.garderex.userapp.domain.model.ProductPricingMode

/**
 * 将 payType（alipay / weixin / yue）解析为实际的 payChannel 传参。
 */
fun resolveMallPayChannel(payType: String): String {
    // Only "weixin" and "yue" get their own channels; "alipay" and any unrecognised value go to
    // "appAliPay".
    return when (payType) {
        "weixin" -> "weixinApp"
        "yue" -> "weixinh5"
        else -> "appAliPay" // alipay 和其他默认
    }
}

fun LoadPreOrderDto.toDomain(preOrderNo: String): OrderConfirm {
    val onameInfo = orderInfoVo
    // Null or blank parts are dropped and the rest joined with no separator, e.g. "A", null, "B",
    // "C" gives "ABC".
    val addressText = listOfNotNull(
        onameInfo?.province,
        onameInfo?.city,
        onameInfo?.district,
        onameInfo?.detail,
    ).filter { it.isNotBlank() }.joinToString("")

    // Flags are true only on an exact "1" (or "true" for self-pickup); any other or missing value
    // gives false.
    return OrderConfirm(
        preOrderNo = preOrderNo,
        mallType = onameInfo?.mallType ?: 0,
        addressId = onameInfo?.addressId ?: 0L,
        realName = onameInfo?.realName.orEmpty(),
        phone = onameInfo?.phone.orEmpty(),
        addressDetail = addressText,
        isDefaultAddress = onameInfo?.isDefault == true,
        items = onameInfo?.orderDetailList.orEmpty().map { it.toConfirmItem() },
        proNum = onameInfo?.orderProNum ?: 0,
        proTotalFee = onameInfo?.proTotalFee ?: "0.00",
        proTotalWeight = onameInfo?.proTotalWeight ?: "0.00",
        totalLaborCost = onameInfo?.totalLaborCost ?: "0.00",
        totalAdditionalAmount = onameInfo?.totalAdditionalAmount ?: "0.00",
        totalFixedPrice = onameInfo?.totalFixedPrice ?: "0.00",
        freightFee = onameInfo?.freightFee ?: "0.00",
        couponFee = onameInfo?.couponFee ?: "0.00",
        vipLevelDis = onameInfo?.vipLevelDis ?: "0",
        payFee = onameInfo?.payFee ?: "0.00",
        userBalance = onameInfo?.userBalance ?: "0.00",
        userIntegral = onameInfo?.userIntegral ?: 0,
        couponId = onameInfo?.userCouponId,
        auBalance = auBalance ?: "0.000",
        ptBalance = ptBalance ?: "0.000",
        agBalance = agBalance ?: "0.000",
        metalType = metalType ?: onameInfo?.orderDetailList?.firstOrNull()?.metalType ?: 1,
        yuePayOpen = yuePayStatus == "1",
        aliPayOpen = aliPayStatus == "1",
        weixinPayOpen = payWeixinOpen == "1",
        selfMentionOpen = storeSelfMention == "true",
    )
}

private fun OrderDetailItemDto.toConfirmItem() = OrderConfirmItem(
    productId = productId,
    tempId = tempId,
    attrValueId = attrValueId ?: 0L,
    name = productName ?: "-",
    image = image.orEmpty(),
    sku = sku.orEmpty(),
    price = storePrice ?: price ?: "0.00",
    quantity = payNum ?: 1,
    weight = totalWeight ?: weight ?: "0.00",
    metalType = metalType ?: 1,
    pricingMode = ProductPricingMode.fromWire(pricingMode),
    liveRoomId = liveRoomId?.takeIf { it > 0L } ?: 0L,
    liveSessionId = liveSessionId?.takeIf { it > 0L } ?: 0L,
)
