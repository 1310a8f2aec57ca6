package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.model.ProductPricingMode

/** [fallbackCategoryId]：cate_id 与 cateId 都为空或无法解析时使用的分类 id。 */
fun ProductDto.toDomain(fallbackCategoryId: Long? = null): Product {
    // Computed once because it is reused as the snapshot price whenever storePrice is blank,
    // unparsable or zero.
    val effectivePrice = resolvePrice()
    return Product(
        id = id,
        storeId = storeName ?: storeNameSnake ?: "",
        price = effectivePrice,
        imageUrl = image ?: "",
        name = storeInfo ?: storeInfoSnake ?: "",
        stock = stock,
        cateId = parseCateId(cateId) ?: parseCateId(cateIdSnake) ?: fallbackCategoryId,
        weight = weight?.toDoubleOrNull() ?: 0.0,
        weightRaw = weight ?: "",
        totalLaborCost = parseMoneyOrZero(price),
        additionalAmount = parseMoneyOrZero(additionalAmount),
        soldNum = (sales ?: 0) + (ficti ?: 0),
        sliderImages = parseSliderImages(sliderImage, image),
        content = content ?: "",
        metalType = this.metalType ?: 0,
        pricingMode = ProductPricingMode.fromWire(this.pricingMode),
        deliveryTime = this.deliveryTime ?: "",
        attrValueId = this.attrValueId ?: 0L,
        snapshotPrice = parseMoneyOrZero(this.storePrice).takeIf { it.fen > 0L } ?: effectivePrice,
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
