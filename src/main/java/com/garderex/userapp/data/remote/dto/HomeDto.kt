package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.domain.model.GoldBarCategory
import com.garderex.userapp.domain.model.GoldBarProduct
import com.garderex.userapp.domain.model.GoldBarProductDetail
import com.garderex.userapp.domain.model.HomeBanner
import com.garderex.userapp.domain.model.HomeBrand
import com.garderex.userapp.domain.model.HomeCategory
import com.garderex.userapp.domain.model.HomeMerchant
import com.garderex.userapp.domain.model.HomeProduct
import com.garderex.userapp.domain.model.HomeSubCategory
import com.garderex.userapp.domain.model.MerchantStoreInfo
import com.garderex.userapp.domain.model.MerchantStoreStatistics
import com.garderex.userapp.domain.model.ProductPricingMode
import kotlin.math.round
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun HomeCarouselDto.toDomain(): HomeBanner {
    val rawJumpUrl = jumpUrl ?: ""
    // jumpUrl holds a JSON object; its string "kmpUrl" field is the link target
    val normalizedLinkUrl = runCatching {
        val json = appJson.parseToJsonElement(rawJumpUrl) as? JsonObject
        val kmp = json?.get("kmpUrl") as? JsonPrimitive
        if (kmp?.isString == true) kmp.contentOrNull.orEmpty() else ""
    }.getOrDefault("")

    return HomeBanner(
        imageUrl = imageUrl.trim(),
        linkUrl = normalizedLinkUrl.trim(),
    )
}

fun BannerDto.toDomain(): HomeBanner = HomeBanner(
    imageUrl = pic,
    linkUrl = url,
    linkType = linkType,
    targetId = targetId ?: "",
    webTitle = webTitle,
)

fun HomeBrandDto.toDomain(): HomeBrand? {
    val resolvedId = id ?: 0L
    // The camelCase field takes precedence over the snake_case one. A merchant id of 0 passes the
    // check below, because only negative values are rejected.
    val resolvedMerchantId = merchantId ?: merchantIdSnake ?: 0L
    val resolvedName = name.trim()
    // A null result means the brand is skipped: an id that is zero or negative, a negative
    // merchant id or a blank trimmed name all reject it.
    if (resolvedId <= 0L || resolvedMerchantId < 0L || resolvedName.isEmpty()) {
        return null
    }
    return HomeBrand(
        id = resolvedId,
        merchantId = resolvedMerchantId,
        name = resolvedName,
        logoUrl = (logoUrl ?: logoUrlSnake ?: "").trim(),
        tagline = (tagline ?: "").trim(),
        rating = (rating ?: "").trim(),
        followerCount = (followerCount ?: followerCountSnake ?: 0L).coerceAtLeast(0L),
        sort = sort,
    )
}

fun GoldBarCategoryDto.toDomain(): GoldBarCategory = GoldBarCategory(
    id = id,
    name = name,
)

/**
 * The cover is the first image, or empty when there are none. A missing metal type becomes 1, and
 * unparseable weight or fee text becomes 0.0.
 */
fun GoldBarProductDto.toDomain(): GoldBarProduct = GoldBarProduct(
    id = id,
    name = name,
    imageUrl = images.firstOrNull() ?: "",
    sales = fictitiousSales ?: 0L,
    metalType = metalType ?: 1,
    weightGrams = weight?.toDoubleOrNull() ?: 0.0,
    laborFeePerGramYuan = laborFee?.toDoubleOrNull() ?: 0.0,
    extraFeeYuan = extraFee?.toDoubleOrNull() ?: 0.0,
    stock = stock ?: 0,
)

fun GoldBarProductDetailItemDto.toDomain(): GoldBarProductDetail = GoldBarProductDetail(
    id = id,
    name = name,
    images = images,
    metalType = metalType ?: 1,
    weightGrams = weight?.toDoubleOrNull() ?: 0.0,
    laborFeePerGramYuan = laborFee?.toDoubleOrNull() ?: 0.0,
    extraFeeYuan = extraFee?.toDoubleOrNull() ?: 0.0,
    stock = stock ?: 0,
    sales = fictitiousSales ?: 0L,
    detailHtml = detail ?: "",
    deliveryCycle = deliveryCycle ?: "",
)

fun CategoryRangeItemDto.toDomain(): HomeCategory = HomeCategory(
    id = parent.id,
    name = parent.name,
    iconUrl = parent.extra,
    children = children.map { child -> HomeSubCategory(id = child.id, name = child.name) },
)

/**
 * The sales count adds sales and ficti, each taken as 0 when absent, so 10 and 5 give 15. A
 * merchant that fails its own checks maps to null.
 */
fun HomeProductDto.toDomain(): HomeProduct = HomeProduct(
    id = id,
    name = storeName ?: storeNameSnake ?: "",
    imageUrl = image,
    weightGrams = weight?.toDoubleOrNull() ?: 0.0,
    sales = (sales ?: 0L) + (ficti ?: 0L),
    laborCostPerGramYuan = price ?: "0",
    additionalAmountYuan = additionalAmount ?: "0",
    startPriceYuan = computeStartPrice(),
    pricingMode = ProductPricingMode.fromWire(pricingMode),
    merchant = merchant?.toDomain(),
)

fun HomeMerchantDto.toDomain(): HomeMerchant? {
    // A missing or blank name returns null before the id is checked.
    val resolvedName = merchantName?.takeIf { it.isNotBlank() } ?: return null
    if (id <= 0L) {
        return null
    }
    return HomeMerchant(
        id = id,
        name = resolvedName,
        logoUrl = merchantLogo ?: "",
    )
}

/**
 * A userId of 0 or below is stored as null rather than passed through.
 */
fun MerchantStoreInfoDto.toDomain(): MerchantStoreInfo = MerchantStoreInfo(
    id = id,
    name = merchantName ?: "",
    logoUrl = merchantLogo ?: "",
    description = merchantDescribe ?: "",
    phone = merchantPhone ?: "",
    userId = userId?.takeIf { it > 0L },
    statistics = statistics?.let { stats ->
        MerchantStoreStatistics(
            sales = stats.sales,
            rating = stats.rating,
            fans = stats.fans,
            notes = stats.notes,
        )
    },
)

/**
 * Fixed mode prefers a non-blank storePrice, then price, then "0.00". Other modes add
 * totalLaborCost and additionalAmount, each parsed with a fallback of 0.0.
 */
private fun HomeProductDto.computeStartPrice(): String {
    if (ProductPricingMode.fromWire(pricingMode).isFixed) {
        return storePrice?.takeIf { it.isNotBlank() } ?: price ?: "0.00"
    }
    val labor = totalLaborCost?.toDoubleOrNull() ?: 0.0
    val additional = additionalAmount?.toDoubleOrNull() ?: 0.0
    // Sum in cents, formatted as "yuan.cc"
    val totalCents = round((labor + additional) * 100).toLong()
    return "${totalCents / 100}.${(totalCents % 100).toString().padStart(2, '0')}"
}
