/*
 * Helpers for a metal top-up flow that unwrap API results, read one metal's wallet balance as a
 * number or as text, and price metal the user sells. Both balance queries map the metal code to a
 * MetalType, call getBalance, and prefer the display-gram string over the formatted raw balance.
 * Quote resolution loads level benefits through the profile id, then waits for a WebSocket tick. A
 * v2 tick's own final price is used as is; any other tick is priced from its sell price plus the
 * level adjustment minus the fee, in fen.
 */
package com.garderex.userapp.feature.materialtopup

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.data.remote.MetalMarketTick
import com.garderex.userapp.domain.model.LevelBenefits
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.repository.GoldQuoteRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import kotlinx.coroutines.delay

/** 取出成功结果的数据，否则抛出带提示信息的异常。 */
internal fun <T> requireMaterialData(result: ApiResult<T>, fallback: String): T = when {
    result is ApiResult.Success -> result.data
    // A blank error message falls back to the caller's text, network errors get a fixed message,
    // and any other result kind also uses the fallback.
    result is ApiResult.Error -> throw IllegalArgumentException(result.message.ifBlank { fallback })
    result is ApiResult.NetworkError -> throw IllegalArgumentException("网络异常，请稍后重试")
    else -> throw IllegalArgumentException(fallback)
}

/** 查询指定金属的钱包余额（克），查询失败时返回 0.0。 */
internal suspend fun loadMetalAccountBalance(
    walletRepository: WalletRepository?,
    metalType: Int
): Double = when (val r = queryMetalAccountBalance(walletRepository, metalType)) {
    is ApiResult.Success -> r.data
    else -> 0.0
}

/** 查询指定金属的钱包余额（克），失败时返回错误结果。 */
internal suspend fun queryMetalAccountBalance(
    walletRepository: WalletRepository?,
    metalType: Int
): ApiResult<Double> {
    if (walletRepository == null) {
        return ApiResult.Error(503, "余料查询服务暂不可用")
    }
    // An unknown metal code yields a 400 error. This function checks the repository first, while
    // the text variant checks the metal type first.
    val mt = MetalType.entries.firstOrNull { it.code == metalType }
        ?: return ApiResult.Error(400, "金属类型异常")
    return when (val r = walletRepository.getBalance()) {
        is ApiResult.Success -> {
            val fromDisplay = r.data.metalDisplayGrams[mt]?.toDoubleOrNull()
            val fromGrams = r.data.metalBalances[mt]?.formatGrams()?.toDoubleOrNull()
            // If neither value parses, the result is still a success with 0.0, not an error,
            // unlike the text variant.
            val g = fromDisplay ?: fromGrams ?: 0.0
            ApiResult.Success(g)
        }
        is ApiResult.Error -> r
        is ApiResult.NetworkError -> r
        else -> ApiResult.Error(500, "余料查询失败")
    }
}

/**
 * 查询指定金属的钱包余料字符串（克）。
 * 优先 metalDisplayGrams；失败时返回网络/钱包错误用于弹窗反馈。
 */
internal suspend fun queryMetalAccountBalanceText(
    walletRepository: WalletRepository?,
    metalType: Int
): ApiResult<String> {
    val mt = MetalType.entries.firstOrNull { it.code == metalType }
        ?: return ApiResult.Error(400, "金属类型异常")
    if (walletRepository == null) {
        return ApiResult.Error(503, "余料查询服务暂不可用")
    }
    return when (val r = walletRepository.getBalance()) {
        is ApiResult.Success -> {
            val grams = r.data.metalDisplayGrams[mt]
                ?: r.data.metalBalances[mt]?.formatGrams()
                ?: return ApiResult.Error(500, "账户余料缺失，请刷新后重试")
            // materialWeightUnits serves only as a validity check: its result is discarded, and
            // the original grams string is returned unchanged.
            runCatching { materialWeightUnits(grams) }
                .fold(
                    onSuccess = { ApiResult.Success(grams) },
                    onFailure = { ApiResult.Error(500, "账户余料异常，请刷新后重试") }
                )
        }
        is ApiResult.Error -> r
        is ApiResult.NetworkError -> r
        else -> ApiResult.Error(500, "余料查询失败")
    }
}

/**
 * 用 Money 分精度计算用户净收价。
 */
internal fun computeMaterialSellQuote(
    metal: MetalType,
    wsSellYuan: Double,
    benefits: LevelBenefits
): MaterialSellQuote {
    val sellFen = Money.ofYuan(wsSellYuan.toString())
    val adjustFen = Money.ofYuan((benefits.sellAdjust[metal] ?: 0.0).toString())
    val matFee = Money.ofYuan(benefits.buy.toString())
    // 净收价不低于 0
    val finalBuyFen = Money.ofFen((sellFen + adjustFen - matFee).fen.coerceAtLeast(0L))
    return MaterialSellQuote(
        price = finalBuyFen.fen / 100.0,
        wsSellPrice = wsSellYuan,
        finalBuyFen = finalBuyFen
    )
}

/**
 * 解析用户净收价：若 WS 尚无行情则每 100ms 重试一次，最多 20 次，仍无数据则返回 null。
 */
internal suspend fun resolveMaterialTopUpQuote(
    metal: MetalType,
    goldQuoteWsClient: GoldQuoteWsClient?,
    goldQuoteRepository: GoldQuoteRepository?,
    userRepository: UserRepository?
): MaterialSellQuote? {
    var levelBenefits = LevelBenefits.EMPTY
    val wsClient = goldQuoteWsClient
    // Benefits change from EMPTY only when both repositories are present and both calls succeed.
    if (goldQuoteRepository != null && userRepository != null) {
        val profileRes = userRepository.getProfile()
        if (profileRes is ApiResult.Success) {
            val br = goldQuoteRepository.getLevelBenefits(profileRes.data.id)
            if (br is ApiResult.Success) {
                levelBenefits = br.data
            }
        }
    }
    var tick: MetalMarketTick? = wsClient?.latestTicks?.value?.get(metal)
    // The tick is polled up to 20 times at 100 ms intervals, about 2 seconds in total. Without a
    // client, there is no waiting.
    if (tick == null && wsClient != null) {
        for (i in 0 until 20) {
            delay(100)
            tick = wsClient.latestTicks.value[metal]
            if (tick != null) break
        }
    }
    val t = tick ?: return null
    // V2 ticks carry their own final buy price, so level benefits are not applied.
    if (t.isV2()) {
        if (!t.isUsable()) return null
        val finalBuy = t.finalBuyYuan?.toDoubleOrNull()?.takeIf { it > 0 } ?: return null
        // An unusable sell price falls back to the final buy price.
        val sellV2 = t.sellYuan.toDoubleOrNull()?.takeIf { it > 0 } ?: finalBuy
        return MaterialSellQuote(
            price = finalBuy,
            wsSellPrice = sellV2,
            finalBuyFen = Money.ofFen((finalBuy * 100).toLong())
        )
    }
    // On a non-v2 tick, a missing, unparseable or non-positive sell price means no quote.
    val wsSell = t.sellYuan.toDoubleOrNull()?.takeIf { it > 0 } ?: return null
    return computeMaterialSellQuote(metal, wsSell, levelBenefits)
}
