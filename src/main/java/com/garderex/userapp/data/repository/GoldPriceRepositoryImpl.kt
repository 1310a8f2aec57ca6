/*
 * Keeps one StateFlow of the latest GoldPrice per MetalType, fed by the quote client's tick
 * stream. A collector launched at construction on a SupervisorJob scope with the default
 * dispatcher applies each tick map. observePrice and currentPrice read these flows, and refresh
 * delegates to the client. Every price is null until the first ticks arrive.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.data.remote.MetalMarketTick
import com.garderex.userapp.domain.model.GoldPrice
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.repository.GoldPriceRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GoldPriceRepositoryImpl(
    private val quoteClient: GoldQuoteWsClient,
    dispatchers: DispatcherProvider,
) : GoldPriceRepository {

    /**
     * Built for every MetalType entry, so getValue cannot miss for an enum value.
     */
    private val priceFlows: Map<MetalType, MutableStateFlow<GoldPrice?>> =
        MetalType.entries.associateWith { MutableStateFlow<GoldPrice?>(null) }

    private val scope = CoroutineScope(SupervisorJob() + dispatchers.default)

    init {
        scope.launch {
            quoteClient.latestTicks.collect(::applyTicks)
        }
    }

    override fun observePrice(metal: MetalType): StateFlow<GoldPrice?> =
        priceFlows.getValue(metal).asStateFlow()

    override fun currentPrice(metal: MetalType): GoldPrice? =
        priceFlows.getValue(metal).value

    override suspend fun refresh(): ApiResult<Unit> = quoteClient.refresh()

    private fun applyTicks(ticks: Map<MetalType, MetalMarketTick>) {
        for (metal in MetalType.entries) {
            val flow = priceFlows.getValue(metal)
            val tick = ticks[metal]
            flow.value = if (tick == null) null else tick.toDomain(flow.value)
        }
    }
}

/*
 * Converts a market tick into a GoldPrice, or null when the tick's final buy or recycle amount is
 * unusable; optional adjustments fall back to zero instead.
 */

/**
 * Either key amount failing returns null; otherwise the previous price's buyPrice carries over,
 * and on the first tick, with previous null, the current sell amount takes its place.
 */
fun MetalMarketTick.toDomain(previous: GoldPrice?): GoldPrice? {
    val sellYuan = finalBuyYuan.toPositiveMoneyOrNull() ?: return null
    val recycleYuan = finalRecycleYuan.toPositiveMoneyOrNull() ?: return null
    return GoldPrice(
        metal,
        sellYuan,
        recycleYuan,
        userRecycleAdjustYuan.toMoneyOrZero(),
        previous?.buyPrice ?: sellYuan,
        updatedAtMs,
        !isUsable(),
    )
}

private fun String?.toMoneyOrZero(): Money {
    // Null, blank and unparseable text all become zero fen, so a bad adjustment never discards the
    // tick.
    val s = this?.trim()?.ifEmpty { null } ?: return Money.ofFen(0)
    return runCatching { Money.ofYuan(s) }.getOrDefault(Money.ofFen(0))
}

// 用于关键金额：缺失/解析失败/非正数一律判为不可用
private fun String?.toPositiveMoneyOrNull(): Money? {
    val s = this?.trim()?.ifEmpty { null } ?: return null
    return runCatching { Money.ofYuan(s) }.getOrNull()?.takeIf { it.fen > 0L }
}
