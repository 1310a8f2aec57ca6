/*
 * Holds a product's share details and turns them into a custom-scheme deep link, a web share URL,
 * or a URL-safe Base64 string of its JSON. decode reverses encode, returning null for blank input,
 * input longer than 16,384 characters, or a result with a non-positive id, a blank title or an
 * unsupported share domain.
 *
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
import com.garderex.userapp.navigation.H5Routes
import kotlin.io.encoding.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class ProductShareData(
    val business: ProductShareBusiness,
    val productId: Long,
    val title: String,
    val imageUrl: String,
    val priceText: String,
    val weightText: String = "",
    val recommender: String = "水贝搬运工",
    val merchantName: String = "",
    val shareDomain: String = H5Routes.site().shareDomain,
) {
    val deepLink: String
        get() = "shuibei://${business.linkHost}/$productId"

    val shareUrl: String
        get() = H5Routes.product(business.shareKey, productId, shareDomain)

    fun encode(): String = Base64.UrlSafe.encode(Json.encodeToString(this).encodeToByteArray())

    companion object {
        fun decode(value: String?): ProductShareData? {
            if (value.isNullOrBlank() || value.length > 16_384) return null
            // A bad Base64 or JSON payload is caught by runCatching and becomes null instead of
            // throwing.
            return runCatching { Json.decodeFromString<ProductShareData>(Base64.UrlSafe.decode(value).decodeToString()) }
                .getOrNull()
                ?.takeIf { it.productId > 0 && it.title.isNotBlank() && H5Routes.isSupportedShareDomain(it.shareDomain) }
        }
    }
}

// --- 各业务 toXxx 映射 ---

fun Product.toProductShareData(selected: ProductAttrValue? = null): ProductShareData {
    // The first match wins. Fixed pricing prefers the selected spec's positive fixedUnitPrice,
    // else the product storePrice. Otherwise a selected spec uses its positive storePrice, else
    // its calculated unit price, and with no selection the product storePrice is used.
    val priceText = when {
        pricingMode.isFixed && selected != null && selected.fixedUnitPrice.fen > 0L ->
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
        merchantName = merchant?.merchantName?.takeIf { it.isNotBlank() } ?: "",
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
