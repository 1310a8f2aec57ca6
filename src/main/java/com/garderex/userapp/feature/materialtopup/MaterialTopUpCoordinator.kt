/*
 * Prepares and then submits a gold-bar purchase that tops up a user's metal account. prepare reads
 * the balance and computes the missing weight. It then checks eligibility, loads the products of
 * every gold-bar category and builds a plan, which it stores along with the session it was built
 * for. submit accepts only that exact stored plan object, runs the eligibility checks again and
 * turns the plan into a checkout route argument. Both methods share one mutex and the stored
 * state, so they never run at the same time and a plan can be submitted at most once.
 */
package com.garderex.userapp.feature.materialtopup

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.domain.model.GoldBarCheckoutSelection
import com.garderex.userapp.domain.model.GoldBarProduct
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
            if (missingWeight == 0L) return MaterialTopUpPrepareResult.Blocked("当前余料充足", balanceAvailableWeightGrams = balance.toDouble())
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
            MaterialTopUpPrepareResult.Blocked(error.message ?: "补料准备失败", balanceAvailableWeightGrams = balance?.toDoubleOrNull())
        } catch (_: MaterialRealNameRequired) {
            MaterialTopUpPrepareResult.Blocked("请先进行实名认证", requiresRealName = true, balanceAvailableWeightGrams = balance?.toDoubleOrNull())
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
