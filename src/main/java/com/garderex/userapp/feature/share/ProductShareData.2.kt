/*
 * Turns each kind of sellable item into one ProductShareData for a share poster, choosing a title,
 * an image with fallbacks, a price string and a weight string for each business. A missing price
 * becomes a placeholder text rather than a zero, and a non-positive or non-finite weight yields an
 * empty weight text through the shared shareWeight helper.
 */
package com.garderex.userapp.feature.share

import com.garderex.userapp.core.util.formatFixed
import com.garderex.userapp.domain.model.BeiMallProduct
import com.garderex.userapp.domain.model.FlashSaleAttrValue
import com.garderex.userapp.domain.model.FlashSaleProduct
import com.garderex.userapp.domain.model.GoldBarProductDetail
import com.garderex.userapp.domain.model.GroupBuyV1Activity
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.model.ProductAttrValue

// --- 各业务 toXxx 映射 ---

fun Product.toProductShareData(selected: ProductAttrValue? = null): ProductShareData {
    // The first match wins. Fixed pricing prefers the selected spec's positive fixedUnitPrice,
    // else the product storePrice. Otherwise a selected spec uses its positive storePrice, else
    // its calculated unit price, and with no selection the product storePrice is used.
    val priceText = when {
        pricingMode.isFixed && selected != null && selected.fixedUnitPrice > 0L ->
            selected.fixedUnitPrice.formatYuan()
        pricingMode.isFixed -> storePrice.formatYuan()
        selected != null && selected.storePrice > 0.0 -> formatFixed(selected.storePrice, 2)
        selected != null -> formatFixed(selected.calcUnitPrice(), 2)
        else -> storePrice.formatYuan()
    }
    return ProductShareData(
        business = ProductShareBusiness.MALL,
        productId = id,
        title = name,
        imageUrl = selected?.image?.takeIf { it.isNotBlank() }
            ?: imageUrl.ifBlank { sliderImages.firstOrNull().orEmpty() },
        priceText = "¥$priceText",
        weightText = if (pricingMode.isFixed) "" else when {
            // A null or blank spec weightText falls back to the product's weightText, and
            // fixed-price products never show a weight.
            selected != null -> shareWeight(selected.weight, selected.weightText?.ifBlank { weightText } ?: weightText)
            else -> shareWeight(weightGrams, weightText)
        },
        merchantName = merchant?.merchantName?.takeIf { it.isNotBlank() } ?: "示例商家",
    )
}

/**
 * A null, zero, negative, NaN or infinite price shows the placeholder text instead of a number.
 */
fun GoldBarProductDetail.toProductShareData(displayPriceYuan: Double?): ProductShareData =
    ProductShareData(
        business = ProductShareBusiness.GOLD_BAR,
        productId = id,
        title = name,
        imageUrl = images.firstOrNull { it.isNotBlank() }.orEmpty(),
        priceText = displayPriceYuan?.takeIf { it.isFinite() && it > 0.0 }
            ?.let { "¥${formatFixed(it, 2)}" } ?: "价格待更新",
        weightText = shareWeight(weightGrams),
    )

fun BeiMallProduct.toProductShareData(): ProductShareData =
    ProductShareData(
        business = ProductShareBusiness.BEI_MALL,
        productId = id,
        title = name,
        imageUrl = imageUrl.ifBlank { sliderImages.firstOrNull().orEmpty() },
        priceText = beibiPrice.takeIf { it.isNotBlank() }?.let { "$it 贝币" } ?: "价格待更新",
    )

fun GroupBuyV1Activity.toProductShareData(): ProductShareData =
    ProductShareData(
        business = ProductShareBusiness.GROUP_BUY,
        productId = id,
        title = name.ifBlank { productName },
        imageUrl = image,
        priceText = salePrice.takeIf { it.isNotBlank() }?.let { "$priceLabel ¥$it$priceUnit" } ?: "价格待更新",
        weightText = if (normalProduct || weight.isBlank()) "" else "${weight}g",
    )

fun FlashSaleProduct.toProductShareData(selected: FlashSaleAttrValue? = null): ProductShareData {
    // Without a chosen spec the first one drives the image, price and weight; with no specs at all
    // the price is the placeholder and the weight is empty.
    val attr = selected ?: attrValues.firstOrNull()
    return ProductShareData(
        business = ProductShareBusiness.FLASH_SALE,
        productId = id,
        title = storeName,
        imageUrl = attr?.image?.takeIf { it.isNotBlank() }
            ?: image.ifBlank { sliderImages.firstOrNull().orEmpty() },
        priceText = attr?.let { "¥${formatFixed(it.calcTotalPrice(), 2)}" } ?: "价格待更新",
        weightText = shareWeight(attr?.weight ?: 0.0),
    )
}

private fun shareWeight(weight: Double, raw: String = ""): String {
    if (!weight.isFinite() || weight <= 0.0) return ""
    // Non-blank raw text is shown as it is; otherwise trailing zeros are stripped, so 10.00
    // becomes 10 and 12.50 becomes 12.5 before the g suffix.
    val text = raw.ifBlank { formatFixed(weight, 2).trimEnd('0').trimEnd('.') }
    return "${text}g"
}
