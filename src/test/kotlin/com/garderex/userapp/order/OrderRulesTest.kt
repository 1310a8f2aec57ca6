package com.garderex.userapp.order

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.data.remote.api.OrderApi
import com.garderex.userapp.data.remote.dto.MallPaymentRequest
import com.garderex.userapp.data.remote.dto.MallPaymentResultDto
import com.garderex.userapp.data.remote.dto.OrderDto
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.data.repository.OrderRepositoryImpl
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.CouponStatus
import com.garderex.userapp.domain.model.CouponType
import com.garderex.userapp.domain.model.ItemAfterSalePreview
import com.garderex.userapp.domain.model.ItemAfterSalePreviewItem
import com.garderex.userapp.domain.model.MallPaymentLaunch
import com.garderex.userapp.domain.model.Order
import com.garderex.userapp.domain.model.OrderStatus
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.PaymentScene
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.PaymentScenePolicy
import com.garderex.userapp.domain.model.RefundApplyInfo
import com.garderex.userapp.domain.repository.CouponRepository
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.usecase.PayOrderUseCase
import com.garderex.userapp.feature.aftersale.AfterSaleEvent
import com.garderex.userapp.feature.aftersale.AfterSaleViewModel
import com.garderex.userapp.feature.coupon.CouponEffect
import com.garderex.userapp.feature.coupon.CouponEvent
import com.garderex.userapp.feature.coupon.CouponTab
import com.garderex.userapp.feature.coupon.CouponViewModel
import com.garderex.userapp.feature.order.OrderEffect
import com.garderex.userapp.feature.order.OrderEvent
import com.garderex.userapp.feature.order.OrderViewModel
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the order-center, after-sale and coupon jobs rest on: what an order's status allows, balance payment, expiry, after-sale offers, coupon claims. */
class OrderRulesTest : RulesTest() {
    /**
     * Read once when the test instance is built, so every order in a test is mapped against the
     * same clock.
     */
    private val now = System.currentTimeMillis()

    /** An order as the server lists it; createTime (read as UTC) sets its 30-minute payment deadline. */
    private fun order(
        status: String,
        paid: Boolean,
        refundStatus: Int = 0,
        mallType: Int = 0,
        createTime: String = java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toString().replace('T', ' '),
    ): Order = OrderDto(
        id = 7, orderNo = "SO7", status = status, paid = paid, refundStatus = refundStatus, mallType = mallType,
        payPrice = "150.00", createTime = createTime,
    ).toDomain(now)

    /**
     * Polls the condition every 10 ms and fails with a timeout after two seconds instead of
     * hanging.
     */
    private suspend fun waitUntil(condition: () -> Boolean) = withTimeout(2_000) { while (!condition()) delay(10) }

    @Test
    fun anOrdersStatusDecidesWhichActionsItAllows() {
        // An unpaid status 0 maps to pending payment, which may be paid but may not go to
        // after-sale.
        val unpaid = order("0", paid = false)
        assertEquals(OrderStatus.PENDING_PAYMENT, unpaid.status)
        assertTrue(unpaid.isPendingPayment)
        assertFalse(unpaid.supportsAfterSaleApplication)

        // Paid orders to ship, shipped or to review may ask for an after-sale.
        assertEquals(
            listOf(OrderStatus.PENDING_SHIPMENT, OrderStatus.SHIPPED, OrderStatus.PENDING_REVIEW),
            listOf("0", "1", "2").map { order(it, paid = true).also { o -> assertTrue(o.supportsAfterSaleApplication) }.status },
        )
        // A finished or cancelled order, one already refunding (whatever its shipping) and a BeiMall order may not.
        val done = order("3", paid = true)
        // Status 6 maps to cancelled even though the order is paid.
        val cancelled = order("6", paid = true)
        // A refundStatus of 1 overrides the shipped status 1 and gives REFUNDING.
        val refunding = order("1", paid = true, refundStatus = 1)
        // With mallType 1 the status stays PENDING_SHIPMENT, yet after-sale is still refused, so
        // mall type is checked separately from status.
        val beiMall = order("0", paid = true, mallType = 1)
        assertEquals(
            listOf(OrderStatus.COMPLETED, OrderStatus.CANCELLED, OrderStatus.REFUNDING, OrderStatus.PENDING_SHIPMENT),
            listOf(done, cancelled, refunding, beiMall).map { it.status },
        )
        assertTrue(listOf(done, cancelled, refunding, beiMall).none { it.supportsAfterSaleApplication })
    }

    /**
     * Mall scene policy with balance and Alipay both available; the payment test expects balance
     * to be preselected from it.
     */
    private val mallBalance = PaymentScenePolicy(
        policyConfigured = true, version = 1,
        scenes = listOf(
            PaymentScene(
                PaymentSceneKey.MALL, "mall",
                listOf(
                    PaymentMethodPolicy(PaymentMethodCode.BALANCE, "余额支付", PaymentMethodAvailability.AVAILABLE, true, true, 1, null, null),
                    PaymentMethodPolicy(PaymentMethodCode.ALIPAY_DIRECT, "支付宝", PaymentMethodAvailability.AVAILABLE, true, false, 2, null, null),
                ),
            ),
        ),
    )

    /**
     * The given repository serves both the view model and PayOrderUseCase, and the scene
     * repository's getPolicy always returns mallBalance.
     */
    private fun orderViewModel(orders: OrderRepository) = OrderViewModel(
        orderRepository = orders,
        payOrderUseCase = PayOrderUseCase(orders, AlipayPayment()),
        paymentSceneRepository = repository<PaymentSceneRepository> { name, _ ->
            if (name == "getPolicy") ApiResult.Success(mallBalance) else null
        },
    )

    @Test
    fun aBalancePaymentIsMadeOnlyAfterThePayPassword() = runBlocking {
        // First four arguments of each requestMallPayment call.
        val payments = mutableListOf<List<Any?>>()
        val vm = orderViewModel(repository { name, args ->
            when (name) {
                "requestMallPayment" -> { payments += args.take(4); ApiResult.Success(MallPaymentLaunch.Balance) }
                "getOrderPage" -> ApiResult.Success(PageResult(emptyList<Order>(), 1, 20, false))
                else -> null
            }
        })
        // Pay loads the payment methods from the policy, and the test waits for them before
        // touching the password.
        vm.sendEvent(OrderEvent.Pay("SO7"))
        waitUntil { vm.currentState.paymentMethods.isNotEmpty() }
        assertEquals(PaymentMethodCode.BALANCE, vm.currentState.selectedPaymentMethod)
        // A password typed before the balance is confirmed pays nothing.
        vm.sendEvent(OrderEvent.PayPasswordSubmitted("123456"))
        // With balance selected, ConfirmPayment opens the password sheet and requests nothing yet.
        vm.sendEvent(OrderEvent.ConfirmPayment)
        assertTrue(vm.currentState.showPayPassword)
        assertTrue(payments.isEmpty())

        // The password is taken now that the sheet is open: exactly one payment request, then
        // PaymentSuccess and the sheet closes.
        vm.sendEvent(OrderEvent.PayPasswordSubmitted("123456"))
        assertEquals(OrderEffect.PaymentSuccess("SO7"), withTimeout(2_000) { vm.effect.first() })
        // The recorded request is order SO7, 0, pay type yue and channel weixinh5.
        assertEquals(listOf<Any?>("SO7", 0, "yue", "weixinh5"), payments.single())
        assertFalse(vm.currentState.showPayPassword)
    }

    // The payment request carries the method as payType and the channel as payChannel.
    @Test
    fun aMallPaymentSendsTheMethodAsPayTypeAndTheChannelAsPayChannel() = runBlocking {
        val sent = mutableListOf<MallPaymentRequest>()
        // A real repository over a scripted OrderApi, so the mapping from call arguments to the
        // request DTO is exercised.
        val orders = OrderRepositoryImpl(repository<OrderApi> { name, args ->
            if (name == "mallPayment") MallPaymentResultDto().also { sent += args[0] as MallPaymentRequest } else null
        }, dispatchers)
        // A default MallPaymentResultDto maps to the Balance launch.
        assertEquals(ApiResult.Success(MallPaymentLaunch.Balance), orders.requestMallPayment("SO7", 0, "yue", "weixinh5"))
        assertEquals("yue" to "weixinh5", sent.single().let { it.payType to it.payChannel })
    }

    @Test
    fun anUnpaidOrderPastItsDeadlineIsCancelledWhenOpened() = runBlocking {
        val cancelled = mutableListOf<Any?>()
        // A createTime far in the past puts this unpaid order beyond its 30-minute deadline.
        var detail = order("0", paid = false, createTime = "2020-01-01 10:00:00")
        val vm = orderViewModel(repository { name, args ->
            when (name) {
                "getOrderDetail" -> ApiResult.Success(detail)
                "cancelOrder" -> {
                    // Records the id passed to cancelOrder, then makes the next detail fetch
                    // return the cancelled order.
                    cancelled += args[0]
                    detail = order("6", paid = false, createTime = "2020-01-01 10:00:00")
                    ApiResult.Success(Unit)
                }
                else -> null
            }
        })
        // Opening the expired order shows PAYMENT_EXPIRED_MSG, cancels it by id 7 and then shows
        // it as cancelled.
        vm.sendEvent(OrderEvent.LoadDetail("SO7"))
        assertEquals(OrderEffect.ShowError(OrderViewModel.PAYMENT_EXPIRED_MSG), withTimeout(2_000) { vm.effect.first() })
        waitUntil { vm.currentState.currentOrder?.status == OrderStatus.CANCELLED }
        assertEquals(listOf<Any?>(7L), cancelled)

        // One still within its 30 minutes stays payable.
        detail = order("0", paid = false)
        // Cleared so that the check below sees only calls from this second load, whose order was
        // created now and is still payable.
        cancelled.clear()
        vm.sendEvent(OrderEvent.LoadDetail("SO7"))
        waitUntil { vm.currentState.currentOrder?.isPendingPayment == true }
        assertTrue(cancelled.isEmpty())
    }

    /**
     * After-sale preview line for one paid unit, with its available quantity set by the caller; 0
     * means the unit was already applied for.
     */
    private fun line(available: Int) = ItemAfterSalePreviewItem(
        orderInfoId = 1, productId = 51, productName = "纯银书签", image = "", sku = "", payQty = 1,
        availableQty = available, estimatedRefundYuan = "150.00", estimatedIntegral = 0, estimatedReturnWeight = "",
    )

    @Test
    fun afterSaleIsOfferedOnlyWhileAnItemCanStillBeApplied() = runBlocking {
        // Shipped and paid, so the order itself allows after-sale.
        var detail = order("1", paid = true)
        // The server says canApply, but its only line has 0 available.
        var preview = ItemAfterSalePreview(7, "SO7", canApply = true, cannotApplyReason = "", items = listOf(line(0)))
        val previews = mutableListOf<Any?>()
        // The logistics lookup fails with 404, yet the detail still loads and the after-sale
        // decision does not depend on it.
        val vm = orderViewModel(repository { name, args ->
            when (name) {
                "getOrderDetail" -> ApiResult.Success(detail)
                "getItemAfterSalePreview" -> { previews += args[0]; ApiResult.Success(preview) }
                "trackLogistics" -> ApiResult.Error(404, "none")
                else -> null
            }
        })
        // Every line already applied for: no after-sale, though the server allows the order.
        vm.sendEvent(OrderEvent.LoadDetail("SO7"))
        // Waits for the preview request, because canApplyAfterSale is decided from it.
        waitUntil { previews.size == 1 }
        assertFalse(vm.currentState.canApplyAfterSale)

        // One unit is available now, so after-sale is offered.
        preview = preview.copy(items = listOf(line(1)))
        vm.sendEvent(OrderEvent.LoadDetail("SO7"))
        waitUntil { vm.currentState.canApplyAfterSale }

        // An unpaid order is not even asked about.
        detail = order("0", paid = false)
        vm.sendEvent(OrderEvent.LoadDetail("SO7"))
        waitUntil { vm.currentState.currentOrder?.isPendingPayment == true }
        assertFalse(vm.currentState.canApplyAfterSale)
        // Still two previews: the unpaid detail made no preview request.
        assertEquals(2, previews.size)
    }

    @Test
    fun aRefundIsAppliedForOnceWhileTheFirstApplicationIsUnanswered() = runBlocking {
        var applications = 0
        // applyRefund answers with COROUTINE_SUSPENDED, which the test relies on to keep the first
        // application unanswered.
        val vm = AfterSaleViewModel(repository { name, _ ->
            when (name) {
                "getRefundApplyInfo" -> ApiResult.Success(RefundApplyInfo(7, 0, "SO7", true, Money.ofYuan("150.00"), 1, emptyList()))
                "getRefundReasons" -> ApiResult.Success(listOf("拍错/多拍"))
                "applyRefund" -> { applications++; COROUTINE_SUSPENDED }
                else -> null
            }
        }, dispatchers)
        vm.sendEvent(AfterSaleEvent.LoadApply("SO7"))
        vm.sendEvent(AfterSaleEvent.SelectReason(0))
        // A second tap lands before the first application is answered.
        vm.sendEvent(AfterSaleEvent.Submit)
        // This Submit arrives while the first is still in flight and sends no second application.
        vm.sendEvent(AfterSaleEvent.Submit)
        assertEquals(1, applications)
    }

    /**
     * Cash coupon of 300 off a 5000 spend, valid for all time; only the id varies.
     */
    private fun coupon(id: Long) = Coupon(
        id = id, name = "满5000减300", type = CouponType.CASH, amount = Money.ofYuan("300.00"), discountBps = null, maxDeduction = null,
        minSpend = Money.ofYuan("5000.00"), validFromMs = 0, validToMs = Long.MAX_VALUE, status = CouponStatus.AVAILABLE,
    )

    @Test
    fun aClaimedCouponRebuildsTheUsersListAndARefusalIsShown() = runBlocking {
        // The user's coupons. Claim appends to this list, so the next page fetch returns the
        // claimed coupon.
        val mine = mutableListOf(coupon(1))
        val vm = CouponViewModel(repository { name, args ->
            when (name) {
                "getUserCouponsPage" -> ApiResult.Success(PageResult(mine.toList(), 1, 20, false))
                "claim" -> if (mine.any { it.id == args[0] }) ApiResult.Error(400, "您已领取过该优惠券") else { mine += coupon(args[0] as Long); ApiResult.Success(Unit) }
                else -> null
            }
        })
        // Switching to MY loads the user's page.
        vm.sendEvent(CouponEvent.SwitchTab(CouponTab.MY))
        waitUntil { vm.currentState.myCoupons.size == 1 }

        // Coupon 2 was never in a loaded available list here, so the success effect carries a
        // generic name rather than the coupon's.
        vm.sendEvent(CouponEvent.Claim(2))
        assertEquals(CouponEffect.ClaimSuccess("优惠券"), withTimeout(2_000) { vm.effect.first() })
        // After a claim on the MY tab, the user's list is fetched again and now holds 1 and 2.
        waitUntil { vm.currentState.myCoupons.map { it.id } == listOf(1L, 2L) }

        // The repeat claim gets the server's error message as the effect, clears claimingCouponId
        // and leaves the list as it was.
        vm.sendEvent(CouponEvent.Claim(2))
        assertEquals(CouponEffect.ShowError("您已领取过该优惠券"), withTimeout(2_000) { vm.effect.first() })
        assertEquals(null, vm.currentState.claimingCouponId)
        assertEquals(listOf(1L, 2L), vm.currentState.myCoupons.map { it.id })
    }

    @Test
    fun aCouponReceivedFromTheListToReceiveIsNamedAndTheUsersListReloadsOnReturn() = runBlocking {
        val mine = mutableListOf(coupon(1))
        // Counts user-page fetches to show that a claim does not refetch while the available tab
        // is open.
        var userLoads = 0
        val vm = CouponViewModel(repository { name, args ->
            when (name) {
                "getAvailablePage" -> ApiResult.Success(PageResult(listOf(coupon(2)), 1, 20, false))
                "getUserCouponsPage" -> { userLoads++; ApiResult.Success(PageResult(mine.toList(), 1, 20, false)) }
                "claim" -> { mine += coupon(args[0] as Long); ApiResult.Success(Unit) }
                else -> null
            }
        })
        vm.sendEvent(CouponEvent.SwitchTab(CouponTab.MY))
        waitUntil { vm.currentState.myCoupons.size == 1 }
        // Loads the list of coupons to receive, which holds coupon 2 and supplies its name.
        vm.sendEvent(CouponEvent.SwitchTab(CouponTab.AVAILABLE))
        waitUntil { vm.currentState.availableCoupons.isNotEmpty() }

        // The claimed coupon is named from the list to receive; the user's list is dropped, not fetched while hidden.
        vm.sendEvent(CouponEvent.Claim(2))
        // The effect names the coupon from the available list; myCoupons is emptied and not
        // fetched again.
        assertEquals(CouponEffect.ClaimSuccess("满5000减300"), withTimeout(2_000) { vm.effect.first() })
        assertTrue(vm.currentState.myCoupons.isEmpty())
        assertEquals(1, userLoads)

        // Returning to MY fetches the user's list a second time, now with both coupons.
        vm.sendEvent(CouponEvent.SwitchTab(CouponTab.MY))
        waitUntil { vm.currentState.myCoupons.map { it.id } == listOf(1L, 2L) }
        assertEquals(2, userLoads)
    }
}
