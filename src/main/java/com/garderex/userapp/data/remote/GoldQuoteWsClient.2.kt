package com.garderex.userapp.data.remote

import com.garderex.userapp.core.network.ws.WsConnectionState
import com.garderex.userapp.core.platform.parseAbsoluteIsoTimeMillis
import com.garderex.userapp.data.remote.dto.GoldQuoteV2Dto
import com.garderex.userapp.domain.model.MetalType
import io.ktor.http.URLBuilder

fun GoldQuoteV2Dto.validMetal(): MetalType? {
    val metalType = when (metalType) {
        1 -> MetalType.GOLD
        2 -> MetalType.PLATINUM
        3 -> MetalType.SILVER
        else -> return null
    }
    val expectedMetalCode = when (metalType) {
        MetalType.GOLD -> "gold"
        MetalType.PLATINUM -> "platinum"
        MetalType.SILVER -> "silver"
    }
    val actualMetalCode = metalCode.orEmpty().trim().lowercase()
    return metalType.takeIf { actualMetalCode.isBlank() || actualMetalCode == expectedMetalCode }
}

fun GoldQuoteV2Dto.toTick(
    fromCache: Boolean,
    nowMs: Long,
): MetalMarketTick? {
    val metalType = validMetal() ?: return null
    // An unparseable expiry counts as expired.
    val expired = expiresAt.orEmpty().isNotBlank() &&
        (parseAbsoluteIsoTimeMillis(expiresAt.orEmpty()) ?: Long.MIN_VALUE) <= nowMs
    val isStale = fromCache || displayFromCache == 1 || expired
    return MetalMarketTick(
        metalType = metalType,
        publicBaseBuyYuan = baseBuyPrice.orEmpty(),
        publicBaseSellYuan = baseSellPrice.orEmpty(),
        finalHighYuan = finalHighPrice,
        finalLowYuan = finalLowPrice,
        finalBuyYuan = finalBuyPrice,
        finalRecycleYuan = finalRecyclePrice,
        publicFinalBuyYuan = publicFinalBuyPrice,
        publicFinalRecycleYuan = publicFinalRecyclePrice,
        publicFinalHighYuan = publicFinalHighPrice,
        publicFinalLowYuan = publicFinalLowPrice,
        userRecycleAdjustYuan = userRecycleAdjust,
        fingerprint = listOf(
            sourceCode,
            sourceMarkup,
            userBuyAdjust,
            policyVersion,
        ).joinToString("|"),
        quoteId = quoteId.orEmpty(),
        expiresAt = expiresAt.orEmpty(),
        available = available == 1 && !isStale,
        unavailableReason = when {
            expired -> "行情已过期，请刷新后重试"
            fromCache -> ""
            else -> unavailableReason.orEmpty()
        },
        isStale = isStale,
        calculatedAtMillis = when {
            fromCache -> nowMs
            else -> parseAbsoluteIsoTimeMillis(calculatedTime.orEmpty())
                ?: parseAbsoluteIsoTimeMillis(quoteTime.orEmpty())
                ?: nowMs
        },
    )
}

internal fun MetalMarketTick.hasDisplayPrice(): Boolean {
    return finalBuyYuan?.toDoubleOrNull()?.takeIf { it > 0.0 } != null ||
        finalRecycleYuan?.toDoubleOrNull()?.takeIf { it > 0.0 } != null
}

fun buildGoldQuoteWsUrl(baseUrl: String, token: String): String =
    URLBuilder(baseUrl).apply {
        parameters.append("token", token)
    }.buildString()

fun buildGoldQuoteV2WsUrl(javaRequestUrl: String, wsPath: String): String {
    val normalizedBaseUrl = javaRequestUrl
        .trimEnd(*charArrayOf())
        .replace(Regex("^http:"), "")
        .replace(Regex("^https:"), "")
    val url = when {
        wsPath.startsWith("") || wsPath.startsWith("") -> wsPath
        else -> "$normalizedBaseUrl/${wsPath.trimStart(*charArrayOf())}"
    }
    return URLBuilder(url).buildString()
}

fun buildAuthenticatedGoldQuoteV2WsUrl(
    javaRequestUrl: String,
    wsPath: String,
    ticket: String,
): String = URLBuilder(buildGoldQuoteV2WsUrl(javaRequestUrl, wsPath)).apply {
    parameters.append("ticket", ticket)
}.buildString()

fun goldQuoteCacheStorageKey(identity: GoldQuoteIdentity): String =
    "gold_quote_snapshot_v2:${identity.cacheIdentity}"

internal fun WsConnectionState.isActiveConnection(): Boolean = when (this) {
    WsConnectionState.CONNECTED,
    WsConnectionState.CONNECTING,
    WsConnectionState.RECONNECTING,
    -> true
    WsConnectionState.DISCONNECTED,
    WsConnectionState.FAILED,
    -> false
}
