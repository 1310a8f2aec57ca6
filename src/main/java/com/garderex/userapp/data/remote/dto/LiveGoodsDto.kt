package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.GoodsSource
import com.garderex.userapp.domain.model.GoodsStatus
import com.garderex.userapp.domain.model.LiveGoods
import com.garderex.userapp.domain.model.ProductPricingMode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits a key still decodes to zero, an empty
 * string, false or a null product.
 */
@Serializable
data class LiveGoodsDto(
    @SerialName("live_goods_id") val liveGoodsId: Long = 0L,
    @SerialName("room_id") val roomId: Long = 0L,
    @SerialName("store_product_id") val storeProductId: Long = 0L,
    @SerialName("sku_id") val skuId: Long = 0L,
    val source: Int = 0,
    val title: String = "",
    @SerialName("cover_img") val coverImg: String = "",
    val category: String = "",
    val price: Double = 0.0,
    val stock: Int = 0,
    val cost: Double = 0.0,
    @SerialName("service_fee") val serviceFee: Double = 0.0,
    @SerialName("additional_amount") val additionalAmount: Double = 0.0,
    @SerialName("gram_weight") val gramWeight: Double = 0.0,
    val status: Int = 0,
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("is_explaining") val isExplaining: Boolean = false,
    /** Only 1..3 override; any other value falls back to `product.metal_type`. */
    @SerialName("metal_type") val metalType: Int = 0,
    val product: LiveGoodsProductDto? = null,
) {
    /**
     * Metal type example: 0 with product metal type 2 gives 2, and 5 with no product gives 0.
     * Pricing mode reaches ProductPricingMode.fromWire only for product values 1 or 2, and
     * otherwise stays null.
     */
    fun toDomain(): LiveGoods = LiveGoods(
        id = liveGoodsId,
        roomId = roomId,
        storeProductId = storeProductId,
        skuId = skuId,
        source = GoodsSource.fromCode(source),
        title = title,
        coverImg = coverImg,
        category = category,
        price = price,
        stock = stock,
        cost = cost,
        serviceFee = serviceFee,
        additionalAmount = additionalAmount,
        gramWeight = gramWeight,
        status = GoodsStatus.fromCode(status),
        sortOrder = sortOrder,
        isExplaining = isExplaining,
        metalType = metalType.takeIf { it in 1..3 } ?: product?.metalType ?: 0,
        pricingMode = product?.pricingMode?.takeIf { it in 1..2 }?.let(ProductPricingMode::fromWire),
    )
}
