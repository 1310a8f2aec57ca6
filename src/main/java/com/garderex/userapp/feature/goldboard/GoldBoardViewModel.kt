/*
 * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" at a fixed UTC+8 using only integer
 * arithmetic. The day count becomes a date through a year that starts in March, so a leap day
 * falls at the end of that year.
 */
/*
 * Builds the precious-metal board state from pushed quote ticks, level benefits, SVIP per-gram
 * prices and recycle-department details, and runs the trend chart on top of it. Load starts
 * several collectors: the session flow, 24h summaries, connection state, pushed klines and ticks.
 * Each feeds the shared market map or the chart fields. recompute turns the map into board rows.
 * Chart loads are fenced by chartGeneration, the chartSource string and chartMutex, so a result
 * that finishes after its selection, identity, base URL or pricing scope has changed is dropped
 * instead of overwriting state.
 */
package com.garderex.userapp.feature.goldboard

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.ws.WsConnectionState
import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.data.remote.MetalMarketTick
import com.garderex.userapp.data.remote.api.MarketKlineApi
import com.garderex.userapp.domain.model.BoardRow
import com.garderex.userapp.domain.model.LevelBenefits
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.GoldQuoteRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

fun formatGoldBoardTimestamp(epochMs: Long): String {
    // Shift to UTC+8 before splitting into date and time of day
    val totalSeconds = (epochMs / 1_000) + 8 * 3_600
    val days = totalSeconds / 86_400
    val secondOfDay = totalSeconds % 86_400
    val hour = (secondOfDay / 3_600).toInt()
    val minute = ((secondOfDay % 3_600) / 60).toInt()
    val second = (secondOfDay % 60).toInt()

    // Convert days since the epoch to a civil (Gregorian) year, month and day
    val z = days + 719_468
    val era = z / 146_097
    val dayOfEra = z - era * 146_097
    val yearOfEra = (
        dayOfEra - dayOfEra / 1_460 + dayOfEra / 36_524 - dayOfEra / 146_096
        ) / 365
    val year = yearOfEra + era * 400
    val dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100)
    val month = (5 * dayOfYear + 2) / 153
    val day = dayOfYear - (153 * month + 2) / 5 + 1
    // For epochMs 0, days is 0, dayOfYear is 306 and month is 10 (March-based), with day 1. That
    // gives normalizedMonth 1 and civilYear 1970, so the result is 1970-01-01 08:00:00.
    val normalizedMonth = month + if (month < 10) 3 else -9
    val civilYear = if (normalizedMonth <= 2) year + 1 else year

    return "${civilYear.pad4()}-${normalizedMonth.pad2()}-${day.pad2()} ${hour.pad2()}:${minute.pad2()}:${second.pad2()}"
}

private fun Number.pad2(): String = toLong().toString().padStart(2, '0')

private fun Number.pad4(): String = toLong().toString().padStart(4, '0')

/**
 * 贵金属看板 ViewModel：汇总实时行情、档位收益、SVIP 克价与回收部门信息，并管理走势图加载。
 */
class GoldBoardViewModel(
  liveQuoteWebSocket: GoldQuoteWsClient,
  private val quoteRepository: GoldQuoteRepository,
  private val authRepository: AuthRepository,
  dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
  /** 走势拉取；null 时走势加载直接报错。 */
  marketKlineApi: MarketKlineApi? = null,
  keyValueStorage: KeyValueStorage? = null,
  /** 走势合并使用的当前时间（毫秒）。 */
  private val chartNow: () -> Long = ::currentTimeMillis
) : MviViewModel<GoldBoardState, GoldBoardEvent, GoldBoardEffect>(GoldBoardState(), dispatchers) {

  private val wsClient = liveQuoteWebSocket
  private val klineApi = marketKlineApi

  /** 各金属最新行情（push 累积） */
  private val market = mutableMapOf<MetalType, MetalMarketTick>()

  /** 档位收益叠加 */
  private var benefits: LevelBenefits = LevelBenefits.EMPTY

  /** SVIP 克价；页面加载时拉取。 */
  private var svipPerGram: Map<MetalType, Double> = emptyMap()

  /**
   * Collector jobs started by onLoad. leavePage cancels and empties them so a later Load can start
   * fresh.
   */
  private val pageJobs = mutableListOf<Job>()
  /**
   * Guards onLoad against running twice. Only leavePage resets it.
   */
  private var loaded = false

  /** 走势是否激活。 */
  private var chartActive = false

  /** 走势请求代号：每次 loadChart/clearChart 递增，旧任务发现换代就丢弃 */
  private var chartGeneration = 0L
  /**
   * The in-flight history request. Cancelled whenever a new load starts or the chart is cleared.
   */
  private var chartJob: Job? = null

  /**
   * Joined per-metal history pricing scopes from the latest ticks. A change restarts an active
   * chart.
   */
  private var chartPricingScope: String = ""
  /**
   * Session user id as a string, or "guest". Part of chartSource, so switching account invalidates
   * pending chart results.
   */
  private var chartIdentity = "guest"
  /**
   * Serialises merging pushed klines with fetched bars so the two paths never write chartBars from
   * interleaved snapshots.
   */
  private val chartMutex = Mutex()

  /** 走势数据来源标识：接口地址、身份或定价口径变化都会使旧结果作废。 */
  private fun chartSource(): String =
    "${ApiConfig.baseUrl}|current_policy_history|$chartIdentity|$chartPricingScope"

  override fun handleEvent(event: GoldBoardEvent) {
    when (event) {
      GoldBoardEvent.Load -> onLoad()
      is GoldBoardEvent.SelectChart -> loadChart(event.metal, event.period)
      GoldBoardEvent.HideChart -> clearChart()
      GoldBoardEvent.Leave -> leavePage()
    }
  }

  /**
   * The first session emission also takes the loadChart path, which sets chartActive, so the chart
   * loads as soon as the page loads.
   */
  private fun onLoad() {
    if (loaded) return
    loaded = true
    pageJobs += launch {
      var firstSession = true
      authRepository.observeSession().collect { session ->
        val identity = session?.userId?.toString() ?: "guest"
        // On an identity change, first clear the chart to bump the generation, then drop the
        // previous user's ticks and rows.
        if (identity != chartIdentity) {
          clearChart()
          chartIdentity = identity
          market.clear()
          benefits = LevelBenefits.EMPTY
          updateState { it.copy(vipRows = emptyList(), svipRows = emptyList(), isOpen = null) }
          session?.userId?.takeIf { !firstSession }?.let { userId ->
            pageJobs += launch {
              val result = quoteRepository.getLevelBenefits(userId)
              if (result is ApiResult.Success && chartIdentity == identity) {
                benefits = result.data
                updateState { it.copy(isOpen = result.data.isOpen) }
                recompute()
              }
            }
          }
        }
        firstSession = false
        // Runs for every session emission. loadChart returns early when the same selection is
        // already loading.
        loadChart(currentState.chartMetal, currentState.chartPeriod)
      }
    }
    pageJobs += launch {
      wsClient.latestMarketSummaries.collect { list ->
        val current = currentState
        // Only summaries valid for the selected metal count. Older windows never replace a newer
        // one.
        val summary = list.firstOrNull { it.isValidFor(current.chartMetal) } ?: return@collect
        if (chartActive && summary.windowEnd >= (current.chartSummary24h?.windowEnd ?: 0L)) updateState { it.copy(chartSummary24h = summary) }
      }
    }
    // After a reconnect, refetch history to cover bars missed while disconnected.
    pageJobs += launch {
      wsClient.connectionState.collect { state ->
        if (chartActive && state == WsConnectionState.CONNECTED) loadChart(currentState.chartMetal, currentState.chartPeriod)
      }
    }
    pageJobs += launch {
      wsClient.latestKlines.collect { pushed ->
        chartMutex.withLock {
          val state = currentState
          val generation = chartGeneration
          // Pushes are ignored while a full load is in progress. The load merges the latest klines
          // itself.
          if (!chartActive || state.chartLoading) return@withLock
          val combined = withContext(dispatchers.io) { mergeMarketBars(state.chartBars, pushed, state.chartMetal, state.chartPeriod, chartNow()) }
          // Re-checked after the io merge, because a clear or a new load may have happened while
          // it ran.
          if (generation == chartGeneration && !currentState.chartLoading) updateState { it.copy(chartBars = combined) }
        }
      }
    }
    // Benefits need a logged-in user from the first session value. SVIP and recycle lookups always
    // run. Failed results leave the previous values in place.
    pageJobs += launch {
      val session = authRepository.observeSession().first()
      session?.userId?.let { userId ->
        when (val benefitsResult = quoteRepository.getLevelBenefits(userId)) {
          is ApiResult.Success -> {
            benefits = benefitsResult.data
            updateState {
              it.copy(
                isOpen = benefitsResult.data.isOpen
              )
            }
          }
          else -> Unit
        }
      }
      when (val svip = quoteRepository.getSvipPerGram()) {
        is ApiResult.Success -> svipPerGram = svip.data
        else -> Unit
      }
      when (val recycle = quoteRepository.getRecycleDept()) {
        is ApiResult.Success -> recycle.data?.let { dept ->
          updateState {
            it.copy(
              recycleName = dept.name,
              recyclePhone = dept.phone,
              recycleAddress = dept.address,
            )
          }
        }
        else -> Unit
      }
      // A single recompute after all three lookups applies the new benefits and SVIP prices to the
      // rows.
      recompute()
    }
    // Seed from the client's current ticks so rows can render before the first push arrives.
    market.putAll(wsClient.latestTicks.value)
    recompute()
    wsClient.connect()
    pageJobs += launch {
      wsClient.latestTicks.collect { ticks ->
        market.putAll(ticks)
        // Sorting by metal code makes the joined scope string independent of map order.
        val pricingScope = market.entries.sortedBy { it.key.code }
          .joinToString(";") { (_, tick) -> tick.historyPricingScope }
        if (pricingScope != chartPricingScope) {
          val wasActive = chartActive
          chartPricingScope = pricingScope
          // Only an active chart is reloaded. Clearing first bumps the generation, so the new
          // chartSource is checked against fresh requests.
          if (wasActive) {
            clearChart()
            loadChart(currentState.chartMetal, currentState.chartPeriod)
          }
        }
        recompute()
      }
    }
  }

  /**
   * 收起走势：停用走势、代号自增使在途请求作废、取消任务并清空走势数据。
   */
  private fun clearChart() {
    chartActive = false
    // Any job holding the old generation finds a mismatch and discards its result.
    chartGeneration += 1
    chartJob?.cancel()
    chartJob = null
    updateState { it.copy(chartBars = emptyList(), chartLoading = false, chartError = "", chartSummary24h = null) }
  }

  /**
   * Everything page-scoped is dropped here, so the next Load re-seeds from the ws client.
   */
  private fun leavePage() {
    clearChart()
    pageJobs.forEach { it.cancel() }
    pageJobs.clear()
    market.clear()
    loaded = false
  }

  override fun onCleared() {
    leavePage()
    super.onCleared()
  }

  /** 把档位收益 + SVIP 价叠加到行情上，生成看板行与行情状态 */
  private fun recompute() {
    // Rows always follow this fixed order. Metals without a tick yield no row.
    val metals = listOf(MetalType.GOLD, MetalType.SILVER, MetalType.PLATINUM)
    // rows：不含 SVIP 克价；svipRows：回收价叠加 SVIP 克价。
    val rows = metals.mapNotNull { m -> row(m, isSvip = false) }
    val svipRows = metals.mapNotNull { m -> row(m, isSvip = true) }
    // isLive requires a tick for all three metals. Any V2 tick must also report itself usable.
    val observed = metals.mapNotNull { m -> market[m] }
    updateState {
      it.copy(
        vipRows = rows,
        svipRows = svipRows,
        quoteStatusText = if (observed.any { tick -> tick.displayFromCache }) "缓存行情·仅供展示" else "",
        quoteTimestampText = observed.mapNotNull { tick -> tick.updatedAtMs.takeIf { value -> value > 0 } }.maxOrNull()?.let(::formatGoldBoardTimestamp).orEmpty(),
        canTrade = observed.size == metals.size && observed.all { tick -> !tick.isV2 || tick.isUsable() },
      )
    }
  }

  private fun loadChart(metal: String, period: String) {
    // Unknown metal or period keys are ignored without changing any state.
    if (metal !in setOf("gold", "silver", "platinum") || period !in marketPeriods) return
    val sameSelection = currentState.chartMetal == metal && currentState.chartPeriod == period
    // Repeated selection of the same metal and period while its job is still running is a no-op.
    if (chartActive && sameSelection && chartJob?.isActive == true) return
    chartActive = true
    // The generation and source are captured before launching. Both are compared after the fetch
    // and again after the merge.
    val generation = ++chartGeneration
    val source = chartSource()
    updateState { state ->
      val retainsChart = sameSelection
      state.copy(
        chartMetal = metal,
        chartPeriod = period,
        chartBars = if (retainsChart) state.chartBars else emptyList(),
        chartLoading = !retainsChart || state.chartBars.isEmpty(),
        chartError = "",
        chartSummary24h = state.chartSummary24h?.takeIf { it.rawKey == metal },
      )
    }
    chartJob?.cancel()
    chartJob = launch {
      try {
        // A missing API throws here, and the generic catch turns that into the retryable error.
        val series = checkNotNull(klineApi?.get(metal, period)) { "行情接口未配置" }
        // A series whose metal, period or basis does not match the request fails like a network
        // error.
        require(series.rawKey == metal && series.period == period && series.basis == "final_buy_price")
        chartMutex.withLock {
          if (generation != chartGeneration || source != chartSource()) return@withLock
          val combined = withContext(dispatchers.io) { mergeMarketBars(series.bars, wsClient.latestKlines.value, metal, period, chartNow()) }
          if (generation != chartGeneration || source != chartSource()) return@withLock
          // Picks the newest valid 24h summary across the fetched series, the current state and
          // the latest ws summaries.
          updateState { state ->
            val freshest = listOfNotNull(series.summary24h, state.chartSummary24h)
              .plus(wsClient.latestMarketSummaries.value)
              .filter { it.isValidFor(metal) }
              .maxByOrNull { it.windowEnd }
            state.copy(chartBars = combined, chartLoading = false, chartError = "", chartSummary24h = freshest, chartHistoryBasis = series.historyBasis)
          }
        }
      } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
        // Errors from a superseded generation are swallowed so they cannot mark a newer load as
        // failed.
        if (generation == chartGeneration) updateState { it.copy(chartLoading = false, chartError = "走势加载失败，点击重试") }
      }
    }
  }

  /**
   * 生成一行数据。
   * - V2 行情：回收价取 finalRecycleYuan，销售价取 finalBuyYuan，均需为正。
   * - 回收价 = buy − buyAdjust + 档位 sold（白银用 silverSold），SVIP 行再加 SVIP 克价
   * - 销售价 = sell + sellAdjust − 档位 buy
   */
  private fun row(metal: MetalType, isSvip: Boolean): BoardRow? {
    val tick = market[metal] ?: return null
    // V2 ticks carry final prices, so benefits and SVIP are not applied. A missing or non-positive
    // final price hides the row.
    if (tick.isV2) {
      val buy = tick.finalBuyYuan?.takeIf { value ->
        runCatching { BigDecimal.parseString(value) > BigDecimal.ZERO }.getOrDefault(false)
      } ?: return null
      val recycle = tick.finalRecycleYuan?.toDoubleOrNull()?.takeIf { it > 0 } ?: return null
      return BoardRow(metal, metalName(metal), fmt(recycle), marketDisplayPrice(buy), tick.highYuan?.toDoubleOrNull()?.let(::fmt), tick.lowYuan?.toDoubleOrNull()?.let(::fmt))
    }
    val sell = tick.sellYuan.toDoubleOrNull() ?: return null
    val buy = tick.buyYuan.toDoubleOrNull() ?: return null
    val recycleAdjustment = benefits.buyAdjust[metal] ?: 0.0
    val sellAdjustment = benefits.sellAdjust[metal] ?: 0.0
    val totalAdj = if (metal == MetalType.SILVER) benefits.silverSold else benefits.sold
    val svip = if (isSvip) (svipPerGram[metal] ?: 0.0) else 0.0
    // Example: buy 500, buyAdjust 2 and sold 3 give 501. On an SVIP row with 1.5 added, the result
    // is 502.5. The base is clamped at zero before SVIP is added.
    val recycler = (buy - recycleAdjustment + totalAdj).coerceAtLeast(0.0) + svip
    // Example: sell 510, sellAdjust 1 and benefits.buy 4 give 507.
    val seller = (sell + sellAdjustment - benefits.buy).coerceAtLeast(0.0)
    // 24h 高/低与销售价同口径：raw 值 + sellAdjust − 档位 buy。
    val high24 = tick.highYuan?.toDoubleOrNull()
      ?.let { (it - benefits.buy + sellAdjustment).coerceAtLeast(0.0) }
    val low24 = tick.lowYuan?.toDoubleOrNull()
      ?.let { (it - benefits.buy + sellAdjustment).coerceAtLeast(0.0) }
    return BoardRow(
      metal = metal,
      name = metalName(metal),
      recycleYuan = fmt(recycler),
      sellYuan = fmt(seller),
      highYuan = high24?.let { fmt(it) },
      lowYuan = low24?.let { fmt(it) },
    )
  }

  /**
   * Converts to fen with toLong, which truncates toward zero. For example, 12.349 becomes 1234
   * fen.
   */
  private fun fmt(yuan: Double): String = Money.ofFen(java.math.BigDecimal.valueOf(yuan).movePointRight(2).toLong()).formatYuan()

  private fun metalName(m: MetalType): String = when (m) {
    MetalType.GOLD -> "黄金"
    MetalType.SILVER -> "白银"
    MetalType.PLATINUM -> "铂金"
  }
}
