/*
 * Converts BeiMall network DTOs into domain models, replacing nulls and blanks with display
 * defaults. Product mapping relies on the private helpers below for price text, slider images and
 * category id.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.BeiMallCategory
import com.garderex.userapp.domain.model.BeiMallDeductionRecord
import com.garderex.userapp.domain.model.BeiMallProduct
import com.garderex.userapp.domain.model.BeiMallSignInfo

/**
 * A missing or negative sign-day count becomes 0, and only a raw flag of 1 counts as signed today.
 */
fun BeiMallSignInfoDto.toBeiMallSignInfo(): BeiMallSignInfo {
    return BeiMallSignInfo(
        totalDays = (sumSignDay ?: 0).coerceAtLeast(0),
        balance = integral,
        signedToday = isDaySign == 1
    )
}

/**
 * Only status 1 counts as success. A blank order number or creation time shows "-".
 */
fun BeiMallDeductionRecordDto.toBeiMallDomain(): BeiMallDeductionRecord {
    return BeiMallDeductionRecord(
        id = id ?: 0L,
        scene = sceneName ?: scene ?: "贝币抵扣",
        orderNo = orderNo.orEmpty().ifBlank { "-" },
        integralCount = integralCount ?: 0,
        deductionAmount = deductionAmount.orEmpty().ifBlank { "0" },
        createTime = createTime.orEmpty().ifBlank { "-" },
        valid = status == 1
    )
}

fun CategoryDto.toBeiMallDomain(): BeiMallCategory {
    return BeiMallCategory(
        id = id,
        name = cateName ?: name.orEmpty()
    )
}

/**
 * The category id is read from cateId, then from cateIdSnake. fallbackCategoryId is used only when
 * neither parses as a number. For example, "12,15" gives 12.
 */
fun ProductDto.toBeiMallDomain(fallbackCategoryId: Long? = null): BeiMallProduct {
    return BeiMallProduct(
        id = id,
        name = storeName ?: storeNameSnake.orEmpty(),
        imageUrl = image.orEmpty(),
        description = storeInfo ?: storeInfoSnake.orEmpty(),
        beibiPrice = formatIntegralPrice(price),
        stock = stock,
        categoryId = parseBeiMallCategoryId(cateId)
            ?: parseBeiMallCategoryId(cateIdSnake)
            ?: fallbackCategoryId,
        // Displayed sales include the fictitious base count
        sales = (sales ?: 0) + (ficti ?: 0),
        // Shipping template 9 is free shipping, anything else is paid on delivery
        freightText = if (tempId == 9) "包邮" else "邮费到付",
        sliderImages = parseBeiMallSliderImages(sliderImage, image),
        detailContent = content.orEmpty(),
        attrValueId = attrValueId ?: 0
    )
}

// Strips trailing ".00" / ".0" so whole prices show without decimals
private fun formatIntegralPrice(raw: String?): String {
    val value = raw.orEmpty().trim()
    return when {
        value.isBlank() -> "0"
        // "10.00" becomes "10", while "10.50" stays unchanged.
        value.endsWith(".00") -> value.removeSuffix(".00")
        value.endsWith(".0") -> value.removeSuffix(".0")
        else -> value
    }
}

// Parses a bracketed, comma-separated image list, falling back to the main image when empty
private fun parseBeiMallSliderImages(
    sliderImage: String?,
    fallbackImage: String?
): List<String> {
    // For example, ["a.jpg", 'b.jpg'] yields a.jpg and b.jpg. Both an empty string and "[]" leave
    // nothing, which triggers the fallback.
    val parsed = sliderImage
        .orEmpty()
        .removePrefix("[")
        .removeSuffix("]")
        .split(",")
        .map { it.trim().trim('"', '\'', ' ') }
        .filter { it.isNotBlank() }
    // The result is empty when the fallback image is also null or blank.
    return parsed.ifEmpty {
        listOfNotNull(fallbackImage?.takeIf { it.isNotBlank() })
    }
}

// Uses the first id of a comma-separated category list
private fun parseBeiMallCategoryId(raw: String?): Long? {
    val first = raw
        ?.takeIf { it.isNotBlank() }
        ?.split(',')
        ?.firstOrNull()
        ?.trim()
    // A non-numeric first entry, such as in "a,2", gives null without trying later ids.
    return first?.toLongOrNull()
}
