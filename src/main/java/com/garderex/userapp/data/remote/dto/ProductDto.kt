/*
 * Holds one product record decoded from JSON with kotlinx.serialization, where the same value may
 * arrive under a camelCase key or a snake_case key, so both spellings are kept as separate
 * properties for later code to choose between.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.model.ProductPricingMode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key absent from the payload decodes to 0 for id or null
 * otherwise instead of failing. Price, weight, cost and category fields are read through
 * FlexibleStringOrNullSerializer into String?.
 */
@Serializable
data class ProductDto(
    val id: Long = 0,
    val pricingMode: Int? = null,
    val storeName: String? = null,
    @SerialName("store_name") val storeNameSnake: String? = null,
    val image: String? = null,
    val storeInfo: String? = null,
    @SerialName("store_info") val storeInfoSnake: String? = null,
    val stock: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val cateId: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) @SerialName("cate_id") val cateIdSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val totalLaborCost: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val additionalAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val price: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val weight: String? = null,
    val sales: Int? = null,
    val ficti: Int? = null,
    val tempId: Int? = null,
    val sliderImage: String? = null,
    val content: String? = null,
    val metalType: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val deliveryTime: String? = null,
    val attrValueId: Long? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val storePrice: String? = null,
)

/** [fallbackCategoryId]：cate_id 与 cateId 都为空或无法解析时使用的分类 id。 */
fun ProductDto.toDomain(fallbackCategoryId: Long? = null): Product {
    // Computed once because it is reused as the snapshot price whenever storePrice is blank,
    // unparsable or zero.
    val effectivePrice = resolvePrice()
    return Product(
        id = id,
        name = storeName ?: storeNameSnake ?: "",
        price = effectivePrice,
        imageUrl = image ?: "",
        description = storeInfo ?: storeInfoSnake ?: "",
        stock = stock,
        categoryId = parseCateId(cateId) ?: parseCateId(cateIdSnake) ?: fallbackCategoryId,
        weightGrams = weight?.toDoubleOrNull() ?: 0.0,
        weightText = weight ?: "",
        laborCostPerGram = parseMoneyOrZero(price),
        additionalAmount = parseMoneyOrZero(additionalAmount),
        sales = (sales ?: 0) + (ficti ?: 0),
        sliderImages = parseSliderImages(sliderImage, image),
        detailContent = content ?: "",
        metalType = this.metalType ?: 0,
        pricingMode = ProductPricingMode.fromWire(this.pricingMode),
        deliveryHours = this.deliveryTime ?: "",
        attrValueId = this.attrValueId ?: 0L,
        storePrice = parseMoneyOrZero(this.storePrice).takeIf { it.fen > 0L } ?: effectivePrice,
    )
}

/**
 * For example, ["a.jpg", 'b.jpg'] yields a.jpg and b.jpg once the brackets, quotes and spaces are
 * stripped and blank entries are dropped.
 */
private fun parseSliderImages(sliderImage: String?, fallbackImage: String?): List<String> {
    val parsed = sliderImage
        ?.removePrefix("[")
        ?.removeSuffix("]")
        ?.split(",")
        ?.map { it.trim().trim('"', '\'', ' ') }
        ?.filter { it.isNotBlank() }
        .orEmpty()
    // When no gallery entry survives, the main image is used alone, or an empty list results if
    // that is blank too.
    if (parsed.isNotEmpty()) return parsed
    return listOfNotNull(fallbackImage?.takeIf { it.isNotBlank() })
}

/** 固价模式优先 [ProductDto.storePrice]，为空则回退 price；否则为工费与附加金额之和，二者都缺失时回退 price。 */
private fun ProductDto.resolvePrice(): Money =
    if (ProductPricingMode.fromWire(pricingMode).isFixed) {
        parseMoneyOrZero(storePrice?.takeIf { it.isNotBlank() } ?: price)
    } else if (totalLaborCost == null && additionalAmount == null) {
        parseMoneyOrZero(price)
    } else {
        parseMoneyOrZero(totalLaborCost) + parseMoneyOrZero(additionalAmount)
    }

private fun parseMoneyOrZero(yuan: String?): Money {
    if (yuan.isNullOrBlank()) return Money.ofFen(0L)
    // A parse exception yields zero, so one malformed amount does not abort the whole mapping.
    return runCatching { Money.ofYuan(yuan) }.getOrElse { Money.ofFen(0L) }
}

/** 取逗号分隔的首项解析为 Long。 */
private fun parseCateId(raw: String?): Long? {
    if (raw.isNullOrBlank()) return null
    val first = raw.split(',').firstOrNull() ?: return null
    return first.trim().toLongOrNull()
}
