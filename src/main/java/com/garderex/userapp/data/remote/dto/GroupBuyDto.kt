/*
 * Converts network DTOs for group-buy listings, product details, reservations, payments and orders
 * into domain models, filling every missing field with a default: 0, an empty string, "0.00" for
 * money or "0" for weight. Loosely typed fields arrive as JsonElement and go through private
 * helpers that accept arrays, objects, plain strings or strings holding JSON text. Those helpers
 * re-parse embedded text with one shared Json instance. Timestamps pass through normalizeTime, so
 * both seconds and milliseconds come out as milliseconds.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.GroupBuyActivity
import com.garderex.userapp.domain.model.GroupBuyActivityStatus
import com.garderex.userapp.domain.model.GroupBuyGroup
import com.garderex.userapp.domain.model.GroupBuyListPage
import com.garderex.userapp.domain.model.GroupBuyOrder
import com.garderex.userapp.domain.model.GroupBuyOrderPage
import com.garderex.userapp.domain.model.GroupBuyPaymentPayload
import com.garderex.userapp.domain.model.GroupBuyPink
import com.garderex.userapp.domain.model.GroupBuyProduct
import com.garderex.userapp.domain.model.GroupBuyProductAttribute
import com.garderex.userapp.domain.model.GroupBuyProductDetail
import com.garderex.userapp.domain.model.GroupBuyReservation
import com.garderex.userapp.domain.model.GroupBuySelectedAttribute
import com.garderex.userapp.domain.model.GroupBuySpecOption

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Shared by the parse helpers to decode JSON that arrives inside string fields; isLenient lets
 * parseToJsonElement accept loosely quoted text.
 */
private val groupBuyJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

fun GroupBuyListDto.toDomain(): GroupBuyListPage {
    return GroupBuyListPage(
        groups = groupList.map {
            // A missing groupPeople becomes -1, so a status that was absent stays distinct from a
            // real 0.
            GroupBuyGroup(
                title = it.groupTitle.orEmpty(),
                people = it.groupPeople ?: -1,
            )
        },
        activities = groupData.map(GroupBuyActivityDto::toDomain),
    )
}

fun GroupBuyActivityDto.toDomain(): GroupBuyActivity {
    return GroupBuyActivity(
        id = id ?: 0L,
        title = title.orEmpty(),
        images = (sliderImage ?: images ?: image).parseImageList(),
        priceYuan = price.orZeroMoney(),
        sales = sales ?: 0,
        people = people ?: 0,
        startTimeMs = startTime.normalizeTime(),
        stopTimeMs = stopTime.normalizeTime(),
        status = activityStatus(combinationStatus),
        statusName = combinationStatusName.orEmpty(),
        specs = attrValue.map(GroupBuySpecDto::toDomain),
    )
}

fun GroupBuyProductDetailDto.toDomain(activityId: Long): GroupBuyProductDetail {
    val product = GroupBuyProduct(
        id = storeCombination.id ?: activityId,
        storeName = storeCombination.storeName ?: storeCombination.title.orEmpty(),
        image = storeCombination.image.orEmpty(),
        sliderImages = storeCombination.sliderImage.parseImageList().ifEmpty {
            // If the slider images yield nothing, the main image is used as a one-item list, or
            // none when it is blank.
            listOfNotNull(storeCombination.image?.takeIf { it.isNotBlank() })
        },
        videoLink = storeCombination.videoLink.orEmpty(),
        content = storeCombination.content.orEmpty(),
        sales = storeCombination.sales ?: 0,
        people = storeCombination.people ?: 0,
        goldType = storeCombination.goldType ?: 0,
    )
    // A missing quota becomes 999, and zero or a negative value is raised to 1, so a quota of 0
    // yields 1. userJoinPink is true only when the DTO holds exactly true, so null counts as
    // false.
    return GroupBuyProductDetail(
        activityId = activityId,
        product = product,
        startTimeMs = startTime.normalizeTime(),
        stopTimeMs = stopTime.normalizeTime(),
        quota = (quota ?: 999).coerceAtLeast(1),
        totalWageYuan = totalWage.orZeroMoney(),
        depositAmountYuan = amountStr.orZeroMoney(),
        userJoined = userJoinPink == true,
        productAttributes = productAttr.map {
            GroupBuyProductAttribute(
                id = it.id ?: 0L,
                name = it.attrName.orEmpty(),
                values = it.attrValues.parseStringList(),
            )
        },
        specs = specExtraList.map(GroupBuySpecDto::toDomain),
    )
}

fun GroupBuyReservationDto.toDomain(): GroupBuyReservation {
    // The order id may arrive as a JSON string or number; asText returns its content either way,
    // or an empty string when it is absent.
    return GroupBuyReservation(pinkOrderId = pinkOrderId.asText())
}

fun GroupBuyPaymentDto.toDomain(): GroupBuyPaymentPayload {
    return GroupBuyPaymentPayload(
        orderInfo = alipayRequest ?: orderInfo.orEmpty(),
        orderNo = orderNo.orEmpty(),
    )
}

fun GroupBuyOrderPageDto.toDomain(): GroupBuyOrderPage {
    return GroupBuyOrderPage(
        orders = list.map(GroupBuyOrderDto::toDomain),
        count = count,
    )
}

fun GroupBuyOrderDto.toDomain(): GroupBuyOrder {
    // An empty pink DTO stands in when storePink is null, so every pink field below falls back to
    // the order's own values or to defaults.
    val pinkEntity = storePink ?: GroupBuyPinkDto()
    // Weights are filled in both directions: the order prefers its own weights and falls back to
    // the pink's, while the pink does the reverse. For example, a null top-level defaultWeight
    // with a pink value of "5" gives "5" on both; if both are null, both become "0". A missing
    // purchaseQuantity counts as 1.
    return GroupBuyOrder(
        id = id ?: 0L,
        orderId = orderId.asText(),
        combinationId = combinationId ?: 0L,
        combinationName = combinationName.orEmpty(),
        images = image.parseImageList(),
        productAttributes = productAttr.map(GroupBuySelectedAttributeDto::toDomain),
        productAttrValue = productAttrValue?.toDomain(),
        joinedPeople = joinedPeople ?: 0,
        people = people ?: 0,
        purchaseQuantity = purchaseQuantity ?: 1,
        status = status ?: 0,
        addTimeMs = addTime.normalizeTime(),
        stopTimeMs = stopTime.normalizeTime(),
        payType = payType.orEmpty(),
        earnestPayType = earnestPayType.orEmpty(),
        earnest = earnest.orZeroMoney(),
        defaultWeight = defaultWeight ?: pinkEntity.defaultWeight.orZeroWeight(),
        actualWeight = actualWeight ?: pinkEntity.actualWeight.orZeroWeight(),
        actualWeights = actualWeights ?: pinkEntity.actualWeights.orEmpty(),
        weightDetails = weightDetails.mapNotNull(JsonElement::weightDetailText),
        additionalFee = additionalFee.orZeroMoney(),
        residualWeight = residualWeight.orZeroWeight(),
        goldType = goldType ?: 0,
        addressId = addressId ?: 0L,
        pink = GroupBuyPink(
            id = pinkEntity.id ?: 0L,
            defaultWeight = pinkEntity.defaultWeight ?: defaultWeight.orZeroWeight(),
            actualWeight = pinkEntity.actualWeight ?: actualWeight.orZeroWeight(),
            actualWeights = pinkEntity.actualWeights ?: actualWeights.orEmpty(),
            wage = pinkEntity.wage.orZeroMoney(),
            totalWage = pinkEntity.totalWage.orZeroMoney(),
            totalPrice = pinkEntity.totalPrice.orZeroMoney(),
            expressFee = pinkEntity.expressFee.orZeroMoney(),
            expressWay = pinkEntity.expressWay ?: 0,
            expressAddress = pinkEntity.expressAddress.orEmpty(),
            trackingNumber = pinkEntity.trackingNumber.orEmpty(),
            payType = pinkEntity.payType.orEmpty(),
        ),
    )
}

fun GroupBuySpecDto.toDomain(): GroupBuySpecOption {
    return GroupBuySpecOption(
        attrValueId = attrValueId.asText(),
        suk = suk.orEmpty(),
        attributes = attrValue.parseAttributeMap(),
        weight = weight.orZeroWeight(),
        laborCost = (laborCost ?: price).orZeroMoney(),
        originalLaborCost = (otPrice ?: laborCost ?: price).orZeroMoney(),
        additionalFee = (additionalFee ?: additionalAmount).orZeroMoney(),
        totalPrice = totalPrice.orZeroMoney(),
    )
}

private fun GroupBuySelectedAttributeDto.toDomain(): GroupBuySelectedAttribute {
    return GroupBuySelectedAttribute(
        id = id ?: 0L,
        key = key.orEmpty(),
        value = value.orEmpty(),
    )
}

/**
 * Only codes 1, 2 and 3 have a meaning; null and any other code map to UNKNOWN.
 */
private fun activityStatus(value: Int?): GroupBuyActivityStatus {
    return when (value) {
        1 -> GroupBuyActivityStatus.ACTIVE
        2 -> GroupBuyActivityStatus.FINISHED
        3 -> GroupBuyActivityStatus.ENDED
        else -> GroupBuyActivityStatus.UNKNOWN
    }
}

// Values below 10^10 are treated as seconds and converted to milliseconds.
private fun Long?.normalizeTime(): Long {
    // A null time becomes 0, which then passes through unchanged.
    val value = this ?: 0L
    // For example, 1_700_000_000 becomes 1_700_000_000_000, while a 13-digit millisecond value,
    // zero or a negative value is returned as is.
    return if (value in 1..9_999_999_999L) value * 1_000L else value
}

private fun JsonElement?.parseImageList(): List<String> {
    return when (this) {
        null, is JsonNull -> emptyList()
        is JsonArray -> mapNotNull { it.imageText() }
        is JsonObject -> listOfNotNull(this.imageText())
        is JsonPrimitive -> {
            // The content is trimmed before the bracket check. Text such as ["a.jpg","b.jpg"] is
            // parsed and handled recursively, and parse failures give an empty list. A plain
            // "a.jpg" becomes a one-item list.
            val value = contentOrNull.orEmpty().trim()
            if (value.startsWith("[") || value.startsWith("{")) {
                runCatching { groupBuyJson.parseToJsonElement(value).parseImageList() }.getOrDefault(emptyList())
            } else {
                listOfNotNull(value.takeIf { it.isNotBlank() })
            }
        }
    }
}

/**
 * An object is searched under url, then src, then image, and the first non-blank string is taken.
 */
private fun JsonElement.imageText(): String? {
    return when (this) {
        is JsonPrimitive -> contentOrNull?.trim()?.takeIf { it.isNotBlank() }
        is JsonObject -> listOf("url", "src", "image").firstNotNullOfOrNull { key ->
            (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
        }
        else -> null
    }
}

/**
 * Array elements keep their untrimmed content and drop only nulls and non-primitives. Objects give
 * an empty list.
 */
private fun JsonElement?.parseStringList(): List<String> {
    return when (this) {
        null, is JsonNull -> emptyList()
        is JsonArray -> mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        is JsonPrimitive -> {
            // Unlike parseImageList, this text is not trimmed first, so a leading space sends JSON
            // text down the comma-split path.
            val value = contentOrNull.orEmpty()
            if (value.startsWith("[")) {
                runCatching { groupBuyJson.parseToJsonElement(value).parseStringList() }.getOrDefault(emptyList())
            } else {
                // Values are split on commas, trimmed and stripped of blanks, so "18K, 24K,,"
                // gives ["18K","24K"].
                value.split(',').map(String::trim).filter(String::isNotBlank)
            }
        }
        else -> emptyList()
    }
}

/**
 * The text of a string primitive is parsed as JSON. Only an object produces attributes, one for
 * each entry whose value is a non-null primitive.
 */
private fun JsonElement?.parseAttributeMap(): List<GroupBuySelectedAttribute> {
    val objectValue = when (this) {
        null, is JsonNull -> return emptyList()
        is JsonPrimitive -> runCatching { groupBuyJson.parseToJsonElement(contentOrNull.orEmpty()) }.getOrNull() ?: return emptyList()
        else -> this
    }
    return when (objectValue) {
        is JsonObject -> objectValue.entries.mapIndexedNotNull { index, (key, value) ->
            (value as? JsonPrimitive)?.contentOrNull?.let {
                // The index counts every entry, including skipped ones, so {"a":{},"size":"10"}
                // yields one attribute with id 1.
                GroupBuySelectedAttribute(index.toLong(), key, it)
            }
        }
        else -> emptyList()
    }
}

/**
 * A weight detail is either a bare value or an object whose weight key holds the text; anything
 * else is dropped.
 */
private fun JsonElement.weightDetailText(): String? {
    return when (this) {
        is JsonPrimitive -> contentOrNull
        is JsonObject -> (this["weight"] as? JsonPrimitive)?.contentOrNull
        else -> null
    }
}

/**
 * Strings and numbers both give their content; a null, a JsonNull, an array or an object gives an
 * empty string.
 */
private fun JsonElement?.asText(): String {
    return (this as? JsonPrimitive)?.contentOrNull.orEmpty()
}

/**
 * A blank string counts as missing here, so "" and "  " both become "0.00".
 */
private fun String?.orZeroMoney(): String = this?.takeIf(String::isNotBlank) ?: "0.00"

/**
 * Same rule as for money, but with "0" as the default.
 */
private fun String?.orZeroWeight(): String = this?.takeIf(String::isNotBlank) ?: "0"
