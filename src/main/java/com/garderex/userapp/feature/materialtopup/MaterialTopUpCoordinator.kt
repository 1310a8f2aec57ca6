/*
 * Prepares and then submits a gold-bar purchase that tops up a user's metal account. prepare reads
 * the balance and computes the missing weight. It then checks eligibility, loads the products of
 * every gold-bar category and builds a plan, which it stores along with the session it was built
 * for. submit accepts only that exact stored plan object, runs the eligibility checks again and
 * turns the plan into a checkout route argument. Both methods share one mutex and the stored
 * state, so they never run at the same time and a plan can be submitted at most once.
 */
package com.garderex.userapp.feature.materialtopup

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.data.remote.MetalMarketTick
import com.garderex.userapp.domain.model.GoldBarCheckoutSelection
import com.garderex.userapp.domain.model.GoldBarProduct
import com.garderex.userapp.domain.model.LevelBenefits
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.domain.repository.GoldQuoteRepository
import com.garderex.userapp.domain.repository.HomeRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

class MaterialTopUpCoordinator(
    private val walletRepository: WalletRepository?,
    private val goldQuoteWsClient: GoldQuoteWsClient?,
    private val goldQuoteRepository: GoldQuoteRepository?,
    private val userRepository: UserRepository?,
    private val homeRepository: HomeRepository?,
    private val orderRepository: GoldBarOrderListRepository?,
    private val authRepository: AuthRepository?,
) {
    /**
     * Both methods take this with tryLock, so a second call made during a running one returns at
     * once instead of queueing, and each method releases it in its finally block.
     */
    private val operation = Mutex()
    /**
     * This and preparedSession are set together only at the end of a successful prepare.
     */
    private var prepared: MaterialTopUpConfirmation? = null
    private var preparedSession: Session? = null

    /**
     * Called after each suspending step so that a logout or an account switch in the middle aborts
     * the flow. A missing current session also fails the comparison, and the
     * IllegalArgumentException thrown here becomes a blocked or failed result in the callers.
     */
    private suspend fun requireCurrentSession(session: Session) {
        currentCoroutineContext().ensureActive()
        val current = authRepository?.observeSession()?.first()
        require(current?.userId == session.userId && current.token == session.token) { "登录状态已变化，请重新发起补料" }
    }

    /**
     * The checks run in a fixed order: quote, market open, profile, then real name, with the
     * session re-checked between remote calls. Failures throw IllegalArgumentException, and an
     * unverified real name throws MaterialRealNameRequired.
     */
    private suspend fun requireEligible(session: Session, metal: MetalType) {
        requireCurrentSession(session)
        goldQuoteWsClient?.connect()
        requireNotNull(resolveMaterialTopUpQuote(metal, goldQuoteWsClient, goldQuoteRepository, userRepository)) { "金价加载中，请稍候重试" }
        requireCurrentSession(session)
        val closed = requireMaterialData(goldQuoteRepository?.isMarketForceClosed(), "开盘状态加载失败")
        require(!closed) { "抱歉，暂未开盘，开盘后随时可继续补料" }
        requireCurrentSession(session)
        val user = requireMaterialData(userRepository?.getProfile(), "用户信息加载失败")
        requireCurrentSession(session)
        require(user.id == session.userId) { "登录状态已变化，请重新发起补料" }
        if (user.realNameStatus != VerifyStatus.VERIFIED) throw MaterialRealNameRequired()
    }

    suspend fun prepare(request: MaterialTopUpRequest): MaterialTopUpPrepareResult {
        // A call made while another one is running is rejected instead of waiting.
        if (!operation.tryLock()) return MaterialTopUpPrepareResult.Blocked("补料处理中，请勿重复点击")
        // This is declared outside the try so the catch blocks can report a balance that was
        // already read, or null if it never was.
        var balance: String? = null
        return try {
            // Clearing the stored plan first means any prepare call, even a failing one,
            // invalidates the plan from the previous call.
            prepared = null
            preparedSession = null
            val metal = MetalType.entries.firstOrNull { it.code == request.metalType } ?: return MaterialTopUpPrepareResult.Blocked("金属类型异常")
            val session = authRepository?.observeSession()?.first()
                ?.takeIf { it.userId > 0L && it.token.isNotBlank() }
                ?: return MaterialTopUpPrepareResult.Blocked("请先登录")
            requireCurrentSession(session)
            val balanceResult = queryMetalAccountBalanceText(walletRepository, request.metalType)
            // A network error gets its own message here, and every other result goes on to
            // requireMaterialData.
            when (balanceResult) {
                is ApiResult.NetworkError -> return MaterialTopUpPrepareResult.Blocked("余料查询失败，请稍后重试")
                else -> {}
            }
            balance = requireMaterialData(balanceResult, "余料查询失败")
            requireCurrentSession(session)
            val missingWeight = materialMissingWeight(request.unitWeightText, request.quantity, balance)
            // When no weight is missing, the flow stops before the eligibility checks and the
            // product loading.
            if (missingWeight == 0L) return MaterialTopUpPrepareResult.Blocked("当前余料充足", balanceGrams = balance.toDouble())
            requireEligible(session, metal)
            val repository = homeRepository ?: return MaterialTopUpPrepareResult.Blocked("补料服务暂不可用")
            val categories = requireMaterialData(repository.getGoldBarCategories(), "金条商城分类加载失败")
            requireCurrentSession(session)
            val products = mutableListOf<GoldBarProduct>()
            // Duplicate category ids are loaded only once, and a single non-positive id aborts the
            // whole preparation.
            for (category in categories.distinctBy { it.id }) {
                require(category.id > 0L) { "金条商城分类异常" }
                products.addAll(requireMaterialData(repository.getGoldBarProducts(category.id), "金条商城商品加载失败"))
                // The session is re-checked after every category load.
                requireCurrentSession(session)
            }
            val plan = buildMaterialTopUpPlan(products, request.metalType, missingWeight)
            prepared = plan
            preparedSession = session
            MaterialTopUpPrepareResult.Ready(plan, balance.toDouble())
        } catch (error: IllegalArgumentException) {
            MaterialTopUpPrepareResult.Blocked(error.message ?: "补料准备失败", balanceGrams = balance?.toDoubleOrNull())
        } catch (_: MaterialRealNameRequired) {
            MaterialTopUpPrepareResult.Blocked("请先进行实名认证", requiresRealName = true, balanceGrams = balance?.toDoubleOrNull())
        } finally {
            operation.unlock()
        }
    }

    suspend fun submit(confirmation: MaterialTopUpConfirmation): MaterialTopUpSubmitResult {
        if (!operation.tryLock()) return MaterialTopUpSubmitResult.Failure("补料处理中，请勿重复点击")
        return try {
            // This compares by identity, so an equal-looking confirmation built elsewhere or left
            // from an earlier prepare is rejected.
            require(prepared === confirmation) { "补料方案已失效，请重新确认" }
            val session = preparedSession ?: return MaterialTopUpSubmitResult.Failure("请重新发起补料")
            // The market state, the profile and the session may have changed since prepare, so
            // eligibility is checked again against the stored session.
            requireEligible(session, MetalType.entries.first { it.code == confirmation.metalType })
            // The plan is cleared only after the checks pass. A failed check leaves the plan open
            // to a retry, while a second submit of the same plan after success fails the identity
            // check.
            prepared = null
            val selection = GoldBarCheckoutSelection(confirmation.productId, confirmation.quantity, isMaterialTopUp = true)
            MaterialTopUpSubmitResult.Success(MaterialTopUpCheckout(selection.toRouteArgument(), confirmation.metalType, session.userId))
        } catch (error: IllegalArgumentException) {
            MaterialTopUpSubmitResult.Failure(error.message ?: "补料下单失败")
        } catch (_: MaterialRealNameRequired) {
            MaterialTopUpSubmitResult.Failure("请先进行实名认证")
        } finally {
            operation.unlock()
        }
    }
}

/*
 * Helpers for a metal top-up flow that unwrap API results, read one metal's wallet balance as a
 * number or as text, and price metal the user sells. Both balance queries map the metal code to a
 * MetalType, call getBalance, and prefer the display-gram string over the formatted raw balance.
 * Quote resolution loads level benefits through the profile id, then waits for a WebSocket tick. A
 * v2 tick's own final price is used as is; any other tick is priced from its sell price plus the
 * level adjustment minus the fee, in fen.
 */

/** 取出成功结果的数据，否则抛出带提示信息的异常。 */
internal fun <T> requireMaterialData(result: ApiResult<T>?, fallback: String): T = when {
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
        priceYuan = finalBuyFen.fen / 100.0,
        rawPriceYuan = wsSellYuan,
        lockedPrice = finalBuyFen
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
    if (t.isV2) {
        if (!t.isUsable()) return null
        val finalBuy = t.finalBuyYuan?.toDoubleOrNull()?.takeIf { it > 0 } ?: return null
        // An unusable sell price falls back to the final buy price.
        val sellV2 = t.sellYuan.toDoubleOrNull()?.takeIf { it > 0 } ?: finalBuy
        return MaterialSellQuote(
            priceYuan = finalBuy,
            rawPriceYuan = sellV2,
            lockedPrice = Money.ofYuan(finalBuy.toString())
        )
    }
    // On a non-v2 tick, a missing, unparseable or non-positive sell price means no quote.
    val wsSell = t.sellYuan.toDoubleOrNull()?.takeIf { it > 0 } ?: return null
    return computeMaterialSellQuote(metal, wsSell, levelBenefits)
}
