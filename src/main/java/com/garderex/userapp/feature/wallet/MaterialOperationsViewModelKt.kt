/*
 * Holds helpers for material operations. They map metals to and from short string keys and numeric
 * codes, format and parse weights, and turn API results into user-facing messages. They also check
 * that a gold-bar selection adds up to a requested weight. Weight comparisons share one tolerance
 * constant.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.MetalType

import kotlin.math.abs

internal const val MATERIAL_EXCHANGE_EPS = 1e-4

internal fun MetalType.key(): String = when (this) {
    MetalType.GOLD -> "au"
    MetalType.SILVER -> "ag"
    MetalType.PLATINUM -> "pt"
}

internal fun String.toMetalType(): MetalType? = when (lowercase()) {
    "au" -> MetalType.GOLD
    "ag" -> MetalType.SILVER
    "pt" -> MetalType.PLATINUM
    else -> null
}

internal fun Int.toMetalType(): MetalType? = MetalType.entries.find { it.code == this }

/**
 * Strips trailing zeros and then a trailing dot from the Double text, so 2.50 gives "2.5" and 3.0
 * gives "3".
 */
internal fun formatWeight(value: Double): String = value.toString().trimEnd('0').trimEnd('.')

// Converts a decimal weight string into thousandths of the unit.
internal fun weightToMilli(raw: String): Long {
    val parts = raw.split('.', limit = 2)
    val integer = parts[0].toLongOrNull() ?: 0L
    // The fraction is cut or zero-padded to three digits, so "1.5" gives 1000 + 500 = 1500 and
    // "2.3456" gives 2345. An unparsable part counts as 0.
    val fraction = parts.getOrElse(1) { "" }.take(3).padEnd(3, '0').toLongOrNull() ?: 0L
    return integer * 1_000L + fraction
}

/**
 * Only Error carries a server message, and that message is passed through toSafeUserMessage with
 * the fallback. Known network failure types get fixed texts, and every other case returns the
 * fallback.
 */
internal fun ApiResult<*>.message(fallback: String): String = when (this) {
    is ApiResult.Error -> message.toSafeUserMessage(fallback)
    is ApiResult.NetworkError -> when (type) {
        NetworkErrorType.TIMEOUT -> "请求超时，请稍后重试"
        NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接后重试"
        NetworkErrorType.SERVER_ERROR -> "服务暂时不可用，请稍后重试"
        NetworkErrorType.UNKNOWN -> fallback
    }
    is ApiResult.Exception -> fallback
    is ApiResult.Success -> fallback
}

/**
 * Returns false for a total at or below the tolerance, an empty selection, a bar id missing from
 * inventory, or a count outside 1..stock. Otherwise the summed bar weight must match the total
 * within the tolerance; for example, two 5.0 bars match a total of 10.0.
 */
internal fun isGoldBarOnlySelectionComplete(
    totalWeight: Double,
    bars: Map<Long, Int>,
    inventory: List<GoldBarInventoryItem>
): Boolean {
    if (totalWeight <= MATERIAL_EXCHANGE_EPS) return false
    val barsById = inventory.associateBy(GoldBarInventoryItem::id)
    if (bars.isEmpty()) return false
    if (bars.any { (barId, count) ->
            val inventoryItem = barsById[barId] ?: return@any true
            count <= 0 || count > inventoryItem.stock
        }
    ) {
        return false
    }
    // getValue cannot miss here because the check above already rejected ids absent from
    // inventory.
    val selectedWeight = bars.entries.sumOf { (barId, count) ->
        count * barsById.getValue(barId).unitWeight
    }
    return abs(totalWeight - selectedWeight) <= MATERIAL_EXCHANGE_EPS
}
