package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.FlashSaleAttrDef
import com.garderex.userapp.domain.model.FlashSaleAttrValue
import com.garderex.userapp.domain.model.FlashSaleGroup
import com.garderex.userapp.domain.model.FlashSaleOrder
import com.garderex.userapp.domain.model.FlashSaleOrderDetail
import com.garderex.userapp.domain.model.FlashSaleOrderInfo
import com.garderex.userapp.domain.model.FlashSalePreOrder
import com.garderex.userapp.domain.model.FlashSaleProduct
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

// ── 场次 DTO ──────────────────────────────────────────────────────────────────

fun FlashSaleGroupDto.toDomain(): FlashSaleGroup {
    // Products are mapped first because the group's time window is derived from their already
    // defaulted timestamps.
    val products = seckillProducts?.map { it.toDomain() } ?: emptyList()
    // 从商品推导窗口边界：取最早开始时间、最晚结束时间
    val startTs = products.minOfOrNull { it.seckillStartTimeStamp } ?: 0L
    val endTs   = products.maxOfOrNull { it.seckillEndTimeStamp } ?: Long.MAX_VALUE
    return FlashSaleGroup(
        id                = id,
        groupTitle             = groupTitle ?: "",
        groupStatusName        = groupStatusName ?: "",
        startTimestamp  = startTs,
        endTimestamp    = endTs,
        products          = products,
        groupDate         = groupDate ?: "",
        totalCount        = totalCount ?: 0,
    )
}

// ── 商品 DTO ──────────────────────────────────────────────────────────────────

fun FlashSaleProductListItemDto.toDomain(): FlashSaleProduct {
    // skuMap is keyed by suk. associateBy keeps the last value when two SKUs share a suk, and a
    // null suk becomes the key "".
    val attrValues = attrValue?.map { it.toDomain() } ?: emptyList()
    val attrDefs   = attr?.map { it.toDomain() } ?: emptyList()
    // The list form carries no video or detail. When the DTO has no sales count, sales is the sum
    // of the SKU sales.
    return FlashSaleProduct(
        id             = id,
        storeName                  = storeName ?: "",
        image                 = image ?: "",
        sliderImages          = parseSliderImages(sliderImage, image),
        stock                 = stock ?: 0,
        isSvipBuy    = isSvipBuy ?: false,
        goldsType               = goldsType ?: 1,
        content              = "",
        videoLink                = null,
        seckillEndTimeStamp   = seckillEndTimeStamp ?: 0L,
        seckillStartTimeStamp = seckillStartTimeStamp ?: 0L,
        seckillStatusName     = seckillStatusName ?: "",
        attrValues            = attrValues,
        productAttr              = attrDefs,
        productValue                = attrValues.associateBy { it.suk },
        storeInfo             = storeInfo ?: "",
        stockDisplay          = stockDisplay ?: "",
        originalPrice         = otPrice?.toDoubleOrNull(),
        sales                 = sales ?: attrValues.sumOf { it.sales },
    )
}

/**
 * A missing storeSeckillProduct is replaced by a default detail DTO, so every product field takes
 * that DTO's defaults.
 */
fun FlashSaleProductDetailWrapperDto.toDomain(): FlashSaleProduct {
    val p = storeSeckillProduct ?: FlashSaleProductDetailDto()
    val attrDefs   = productAttr?.map { it.toDomain() } ?: emptyList()
    // SKU values arrive as a map, and its keys are reused as skuMap keys instead of being rebuilt
    // from suk. Sales here always come from summing the SKU values.
    val attrValues = productValue?.mapValues { it.value.toDomain() } ?: emptyMap()
    val attrValueList = attrValues.values.toList()
    return FlashSaleProduct(
        id             = p.id,
        storeName                  = p.storeName ?: "",
        image                 = p.image ?: "",
        sliderImages          = parseSliderImages(p.sliderImage, p.image),
        stock                 = p.stock ?: 0,
        isSvipBuy    = p.isSvipBuy ?: false,
        goldsType               = p.goldsType ?: 1,
        content              = p.content ?: "",
        videoLink                = p.videoLink,
        seckillEndTimeStamp   = p.seckillEndTimeStamp ?: 0L,
        seckillStartTimeStamp = p.seckillStartTimeStamp ?: 0L,
        seckillStatusName     = p.seckillStatusName ?: "",
        attrValues            = attrValueList,
        productAttr              = attrDefs,
        productValue                = attrValues,
        storeInfo             = p.storeInfo ?: "",
        stockDisplay          = p.stockDisplay ?: "",
        originalPrice         = p.otPrice?.toDoubleOrNull(),
        sales                 = attrValueList.sumOf { it.sales },
    )
}

/** 解析 sliderImage JSON 数组字符串为 List<String>，失败时降级为 [fallbackImage] */
private fun parseSliderImages(sliderImageJson: String?, fallbackImage: String?): List<String> {
    // Null or blank JSON skips decoding and goes straight to the fallback image.
    return if (!sliderImageJson.isNullOrBlank()) {
        // Malformed JSON or non-string elements make runCatching yield an empty list, which then
        // falls back the same way as an empty array. Example: ["a",""] gives [a], while [] gives
        // [fallbackImage], or an empty list if the fallback is blank too.
        runCatching {
            Json.decodeFromString(ListSerializer(String.serializer()), sliderImageJson)
                .filter { it.isNotBlank() }
        }.getOrDefault(emptyList())
            .ifEmpty { listOfNotNull(fallbackImage?.takeIf { it.isNotBlank() }) }
    } else {
        listOfNotNull(fallbackImage?.takeIf { it.isNotBlank() })
    }
}

/**
 * Options come from a comma-separated string that is trimmed with blanks dropped, so "S, M,,"
 * gives [S, M].
 */
fun FlashSaleProductAttrDto.toDomain() = FlashSaleAttrDef(
    id      = id,
    attrName    = attrName ?: "",
    attrValues = attrValues?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList(),
)

/**
 * An unparseable price or additionalAmount becomes 0.0, while originalPriceDisplay stays null when
 * otPrice is missing or invalid.
 */
fun FlashSaleAttrValueDto.toDomain() = FlashSaleAttrValue(
    id                = id,
    suk               = suk ?: "",
    weight            = weight?.toDoubleOrNull() ?: 0.0,
    price     = price?.toDoubleOrNull() ?: 0.0,
    additionalAmount      = additionalAmount?.toDoubleOrNull() ?: 0.0,
    stock             = stock ?: 0,
    image             = image ?: "",
    sales             = sales ?: 0,
    originalPrice = otPrice?.toDoubleOrNull(),
)

// ── 预下单/订单 DTO ────────────────────────────────────────────────────────────

fun FlashSalePreOrderResultDto.toDomain() = FlashSalePreOrder(
    preOrderNo = preOrderNo ?: preOrderNoSnake ?: "",
    expireTimestamp = expireTimestamp?.toLongOrNull() ?: 0L,
    orderInfoVo      = orderInfoVo?.toDomain(),
    auBalance        = auBalance?.toDoubleOrNull() ?: 0.0,
    yuePayOpen     = yuePayStatus == "1",
    alipayOpen         = aliPayStatus != "0",
    isCoupon       = isCoupon == true,
    storeSelfMention    = storeSelfMention == "true",
)

/**
 * The receiver address is flattened into order info, and missing fees and amounts count as 0.0.
 */
fun FlashSaleOrderInfoDto.toDomain() = FlashSaleOrderInfo(
    mallType        = mallType ?: 0,
    addressId       = addressId ?: 0L,
    totalLaborCost      = totalLaborCost?.toDoubleOrNull() ?: 0.0,
    payFee     = payFee?.toDoubleOrNull() ?: 0.0,
    freightFee     = freightFee?.toDoubleOrNull() ?: 0.0,
    couponFee    = couponFee?.toDoubleOrNull() ?: 0.0,
    totalAdditionalAmount = totalAdditionalAmount?.toDoubleOrNull() ?: 0.0,
    proTotalFee   = proTotalFee?.toDoubleOrNull() ?: 0.0,
    orderDetailList        = orderDetailList?.map { it.toDomain() } ?: emptyList(),
    orderProNum    = orderProNum ?: 0,
    userBalance     = userBalance?.toDoubleOrNull() ?: 0.0,
    realName    = realName ?: "",
    phone   = phone ?: "",
    province        = province ?: "",
    city            = city ?: "",
    district        = district ?: "",
    detail   = detail ?: "",
    isDefaultAddress = isDefault == true,
)

/**
 * Quantity prefers payNum, then cartNum, and defaults to 1, not 0, when both are absent.
 */
fun FlashSaleOrderDetailDto.toDomain() = FlashSaleOrderDetail(
    storeName         = storeName ?: "",
    image             = image ?: "",
    weight            = weight?.toDoubleOrNull() ?: 0.0,
    price         = this.price?.toDoubleOrNull() ?: 0.0,
    additionalAmount  = additionalAmount?.toDoubleOrNull() ?: 0.0,
    cartNum        = payNum ?: cartNum ?: 1,
    totalWeight       = totalWeight?.toDoubleOrNull() ?: 0.0,
    productId         = productId ?: 0L,
    productName       = productName ?: "",
    sku           = sku ?: "",
)

/**
 * orderNumber and orderMark draw on the same three ids in different orders: orderNumber tries
 * orderId first, orderMark tries orderNo first. With orderId "A" and orderNo "B", orderNumber is A
 * and orderMark is B. Name, image and weight fall back to the first detail line. For sales and
 * weight the first non-null string is the one parsed.
 */
fun FlashSaleOrderItemDto.toDomain() = FlashSaleOrder(
    id           = id ?: 0L,
    orderId  = orderId ?: orderNo ?: orderNoSnake ?: "",
    orderNo    = orderNo ?: orderNoSnake ?: orderId ?: "",
    prodOrderNo   = prodOrderNo ?: "",
    status   = status ?: 0,
    statusStr  = statusStr ?: "",
    storeName    = productName ?: storeName ?: orderInfoList?.firstOrNull()?.productName ?: "",
    image   = image ?: orderInfoList?.firstOrNull()?.image ?: "",
    payFee        = (payPrice ?: payFee)?.toDoubleOrNull() ?: 0.0,
    weight       = (totalWeight ?: weight)?.toDoubleOrNull()
                       ?: orderInfoList?.firstOrNull()?.weight?.toDoubleOrNull() ?: 0.0,
    createTime    = this.createTime ?: "",
    payTime      = this.payTime ?: "",
    deliveryId  = deliveryId ?: "",
    userAddress      = this.userAddress ?: "",
    realName         = this.realName ?: "",
    userPhone        = this.userPhone ?: "",
    totalPrice   = this.totalPrice?.toDoubleOrNull() ?: 0.0,
    totalAdditionalAmount = this.totalAdditionalAmount?.toDoubleOrNull() ?: 0.0,
    freightPrice = this.freightPrice?.toDoubleOrNull() ?: 0.0,
    mark     = this.mark ?: "",
    details  = orderInfoList?.map { it.toDomain() } ?: emptyList(),
)
