/*
 * Tracks whether a material top-up order has arrived after the user returns from paying, and
 * optionally sends them back to the source screen with the refreshed balance. Events arrive
 * through handleEvent, and every path ends in checkArrival. checkArrival loads the order detail,
 * checks that it belongs to this checkout, and decides arrival; only on arrival does it query the
 * metal balance. Throughout, the login session must stay the same user and token, or the check
 * aborts with a message.
 */
package com.garderex.userapp.feature.materialtopup

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.GoldBarCheckoutSelection
import com.garderex.userapp.domain.model.GoldBarOrderDetail
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.feature.goldbar.GoldBarPaymentSuccess
import kotlinx.coroutines.flow.first

class MaterialTopUpReturnViewModel(
    private val checkout: MaterialTopUpCheckout,
    private val orderRepository: GoldBarOrderListRepository,
    private val walletRepository: WalletRepository,
    private val authRepository: AuthRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<MaterialTopUpReturnState, MaterialTopUpReturnEvent, MaterialTopUpReturnEffect>(
    initialState = MaterialTopUpReturnState(),
    dispatchers = dispatchers,
) {
    /**
     * Parsed once from the checkout's order number. When it is null, that order number is itself
     * the order to verify; when it is non-null, an order number must come from a submitted result.
     */
    private val selection = GoldBarCheckoutSelection.fromRouteArgument(checkout.orderNo)

    /** Bumped on every accepted result so a check started for an earlier result can tell. */
    private var submittedGeneration = 0

    override fun handleEvent(event: MaterialTopUpReturnEvent) {
        when (event) {
            is MaterialTopUpReturnEvent.Submitted -> {
                // A blank order number is always rejected. With no selection, the submitted number
                // must also equal checkout.orderNo: for example, checkout "A1" with result "A2"
                // only sets the mismatch message and starts no check. With a selection, any
                // non-blank number is accepted.
                if (
                    event.result.orderNo.isBlank() ||
                    (selection == null && event.result.orderNo != checkout.orderNo)
                ) {
                    updateState {
                        copy(error = "补料订单号不一致，请核对订单")
                    }
                } else {
                    submittedGeneration++
                    updateState {
                        // arrived is reset so the screen does not keep an arrival from an earlier
                        // result while the new check runs.
                        copy(result = event.result, arrived = false)
                    }
                    checkArrival(returnToSource = false)
                }
            }
            MaterialTopUpReturnEvent.CheckArrival -> checkArrival(returnToSource = false)
            MaterialTopUpReturnEvent.ContinueOrder -> checkArrival(returnToSource = true)
        }
    }

    private fun checkArrival(returnToSource: Boolean) {
        // A check already in flight makes this call a no-op, so a ContinueOrder during a running
        // check is dropped rather than queued.
        if (currentState.checking) return
        updateState {
            copy(checking = true, error = null)
        }
        val generation = submittedGeneration
        launch {
            try {
                val session = authRepository.observeSession().first()
                // The session is captured before any network call and compared again after each
                // one, so a logout or account switch mid-check cannot apply another user's data.
                val validSession = session?.takeIf { it.userId == checkout.userId }
                    ?: throw IllegalArgumentException("登录状态已变化，请返回后重新下单")
                // The submitted result wins; otherwise checkout.orderNo is used only when there is
                // no selection, else the number is blank.
                val orderNo = currentState.result?.orderNo ?: if (selection == null) checkout.orderNo else ""
                if (orderNo.isBlank()) {
                    updateState {
                        copy(validated = true)
                    }
                    return@launch
                }
                val detail = requireMaterialData(
                    orderRepository.getDetail(orderNo),
                    "补料订单查询失败",
                )
                val currentSession = authRepository.observeSession().first()
                // Token as well as user ID must match, so a re-login as the same user also aborts.
                if (
                    currentSession == null ||
                    validSession.userId != currentSession.userId ||
                    validSession.token != currentSession.token
                ) {
                    throw IllegalArgumentException("登录状态已变化，请返回后重新下单")
                }
                // A top-up order must match this checkout and use delivery type 3.
                if (
                    detail.orderNo != orderNo ||
                    detail.metalType != checkout.metalType ||
                    detail.deliveryType != 3
                ) {
                    throw IllegalArgumentException("补料订单信息异常，请核对订单")
                }
                // The checkout is copied with the order number actually queried, so the arrival
                // test compares against that order.
                val arrived = isMaterialTopUpArrived(detail, checkout.copy(orderNo = orderNo))
                // The balance is queried only on arrival and is null otherwise.
                val balance = if (arrived) {
                    val queriedBalance = requireMaterialData(
                        queryMetalAccountBalanceText(walletRepository, checkout.metalType),
                        "余料刷新失败",
                    )
                    val latestSession = authRepository.observeSession().first()
                    if (
                        latestSession == null ||
                        validSession.userId != latestSession.userId ||
                        validSession.token != latestSession.token
                    ) {
                        throw IllegalArgumentException("登录状态已变化，请返回后重新下单")
                    }
                    queriedBalance
                } else {
                    null
                }
                if (generation != submittedGeneration) return@launch
                updateState {
                    copy(
                        validated = true,
                        arrived = arrived,
                        result = result ?: if (arrived || detail.status == 10) {
                            GoldBarPaymentSuccess(
                                orderNo = detail.orderNo,
                                payAmount = detail.payAmount,
                                orderTime = detail.createTime,
                                payType = detail.payType,
                                deliveryType = detail.deliveryType,
                            )
                        } else {
                            null
                        },
                        error = if (returnToSource && !arrived) {
                            "补料尚未到账，请等待订单支付及审核完成"
                        } else {
                            null
                        },
                    )
                }
                if (returnToSource && arrived) {
                    // Reached only when arrived is true, which is also the only branch that sets
                    // balance.
                    sendEffect(MaterialTopUpReturnEffect.ReturnToSource(requireNotNull(balance).toDouble()))
                }
            } catch (error: IllegalArgumentException) {
                if (generation != submittedGeneration) return@launch
                updateState {
                    copy(
                        arrived = false,
                        error = error.message ?: "余料刷新失败，请稍后重试",
                    )
                }
            } finally {
                // Runs on every exit, including the early return, so later checks are not blocked.
                updateState { copy(checking = false) }
                if (generation != submittedGeneration) checkArrival(returnToSource = false)
            }
        }
    }
}

/*
 * Reports arrival only when the order matches the checkout's number and metal and carries the
 * fixed delivery, payment and status codes.
 */
internal fun isMaterialTopUpArrived(
    detail: GoldBarOrderDetail,
    checkout: MaterialTopUpCheckout
): Boolean = detail.orderNo == checkout.orderNo &&
    detail.deliveryType == 3 &&
    detail.metalType == checkout.metalType &&
    detail.payStatus == 1 &&
    detail.status == 3
