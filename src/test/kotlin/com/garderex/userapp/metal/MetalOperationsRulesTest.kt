/*
 * Checks the wallet's pricing and checkout rules in isolation: the exchange fee for bars and
 * plate, whether a bars-only choice is complete, the pickup processing fee and freight, the
 * payable floor and balance check, when shipping blocks checkout, how reservation pages merge, and
 * when the exchange agreement is ready. It also drives three view models (the store gold order
 * list, its report and the pickup checkout) through their events, using repositories from
 * RulesTest whose lambdas answer each call by method name and count or record it. Effects are read
 * one at a time with effect.next(), so each assertion expects the next effect emitted.
 */
package com.garderex.userapp.metal

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.data.remote.api.CheckoutShippingOption
import com.garderex.userapp.domain.model.MaterialReservation
import com.garderex.userapp.feature.wallet.GoldBarInventoryItem
import com.garderex.userapp.feature.wallet.PickupCheckoutState
import com.garderex.userapp.feature.wallet.afterReservationPageLoaded
import com.garderex.userapp.feature.wallet.calculateMetalExchangeFee
import com.garderex.userapp.feature.wallet.calculatePickupFreight
import com.garderex.userapp.feature.wallet.calculatePickupProcessingFee
import com.garderex.userapp.feature.wallet.canOpenPickupCheckout
import com.garderex.userapp.feature.wallet.finalPayable
import com.garderex.userapp.feature.wallet.hasSufficientPickupBalance
import com.garderex.userapp.feature.wallet.isGoldBarOnlySelectionComplete
import com.garderex.userapp.feature.wallet.shippingBlockReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.garderex.userapp.domain.model.Agreement
import com.garderex.userapp.domain.model.MetalWeightEntry
import com.garderex.userapp.domain.model.PostalDepositNotarizeResult
import com.garderex.userapp.domain.model.PostalDepositOrder
import com.garderex.userapp.domain.model.PostalDepositOrderPage
import com.garderex.userapp.domain.repository.DepositRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.feature.wallet.StoreGoldOrderEffect
import com.garderex.userapp.feature.wallet.StoreGoldOrderEvent
import com.garderex.userapp.feature.wallet.StoreGoldOrderViewModel
import com.garderex.userapp.feature.wallet.StoreGoldReportEffect
import com.garderex.userapp.feature.wallet.StoreGoldReportEvent
import com.garderex.userapp.feature.wallet.StoreGoldReportViewModel
import com.garderex.userapp.feature.wallet.loadMetalExchangeAgreement
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.WithdrawOrder
import com.garderex.userapp.domain.model.YikeBusinessOrder
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.repository.WithdrawRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import com.garderex.userapp.feature.wallet.PickupCheckoutEffect
import com.garderex.userapp.feature.wallet.PickupCheckoutEvent
import com.garderex.userapp.feature.wallet.PickupCheckoutViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** The rules metal exchange prices its reservation by, and the pickup checkout prices and gates its payment by. */
class MetalOperationsRulesTest : RulesTest() {
    /**
     * A reservation in which only the id varies; every other field is fixed.
     */
    private fun reservation(id: Long) = MaterialReservation(id, "2026-12-20", 1, "10", 1, null, "")

    /**
     * One kind of bar: 10 g bars, two in stock, at 12.00 a gram; the fee and bars-only tests use
     * it.
     */
    private val bars = listOf(GoldBarInventoryItem(1, "10g金条", 10.0, stock = 2, feePerGram = 12.0))

    @Test
    fun exchangeFeeChargesBarsAtTheirRateAndTheRestAsPlate() {
        // One 10 g bar at 12.00 a gram and 15 g of plate at 8.00: 120.00 + 120.00.
        assertEquals(Money.ofFen(24_000), calculateMetalExchangeFee("25", "8.00", bars, mapOf(1L to 1)))
        // With no bars chosen, all 25 g counts as plate: 25 × 8.00 = 200.00.
        assertEquals(Money.ofFen(20_000), calculateMetalExchangeFee("25", "8.00", bars, emptyMap()))
        // Bars heavier than the weight reserved can't be priced.
        assertTrue(runCatching { calculateMetalExchangeFee("15", "8.00", bars, mapOf(1L to 2)) }.isFailure)
    }

    @Test
    fun goldBarOnlyExchangeNeedsBarsInStockMakingUpTheWholeWeight() {
        // Two 10 g bars make exactly 20 g and stock holds two, so the selection is complete.
        assertTrue(isGoldBarOnlySelectionComplete(20.0, mapOf(1L to 2), bars))
        // The same bars fall 5 g short of 25 g.
        assertFalse(isGoldBarOnlySelectionComplete(25.0, mapOf(1L to 2), bars))
        // Three bars would weigh 30 g, but only two are in stock.
        assertFalse(isGoldBarOnlySelectionComplete(30.0, mapOf(1L to 3), bars))
        // A bar id missing from the inventory does not count toward the weight.
        assertFalse(isGoldBarOnlySelectionComplete(10.0, mapOf(9L to 1), bars))
    }

    @Test
    fun processingFeeIsThePerGramFeeTimesTheWeightInMilligramsAndRejectsABadWeight() {
        // 2.50 yuan a gram for 1.5 g: 3.75 yuan; digits past milligrams are dropped.
        assertEquals(Money.ofFen(375), calculatePickupProcessingFee(Money.ofFen(250), "1.5"))
        // 12.3456 g is taken as 12.345 g; at 250 fen a gram that is 3086.25 fen, which the
        // assertion expects as 3086.
        assertEquals(Money.ofFen(3086), calculatePickupProcessingFee(Money.ofFen(250), "12.3456"))
        // A zero per-gram fee gives zero for any weight.
        assertEquals(Money.ofFen(0), calculatePickupProcessingFee(Money.ofFen(0), "3"))
        // Each of these weights makes the call throw: empty, negative, two decimal points,
        // exponent form, and 0.0004 g, which is below one milligram.
        listOf("", "-1", "1.2.3", "1e3", "0.0004").forEach { weight ->
            assertTrue(weight, runCatching { calculatePickupProcessingFee(Money.ofFen(250), weight) }.isFailure)
        }
    }

    @Test
    fun freightIsChargedOnlyForExpressDeliveryAndHalvedRoundingUpForSvip() {
        // With a first argument of 1 the second picks the courier: courier 2 costs 15.00, and with
        // isSvip it costs half, 7.50.
        assertEquals(Money.ofFen(1500), calculatePickupFreight(1, 2, isSvip = false))
        assertEquals(Money.ofFen(750), calculatePickupFreight(1, 2, isSvip = true))
        // For courier 3, SVIP pays 12.00.
        assertEquals(Money.ofFen(1200), calculatePickupFreight(1, 3, isSvip = true))
        // A first argument of 2 charges no freight.
        assertEquals(Money.ofFen(0), calculatePickupFreight(2, 3, isSvip = false))
    }

    @Test
    fun payableHasAOneFenFloorAndTheBalanceMustCoverIt() {
        // An empty state has no fees, yet the payable reads 0.01, the floor.
        assertEquals("0.01", PickupCheckoutState().finalPayable())
        val state = PickupCheckoutState(processingFee = Money.ofFen(375), freightFee = Money.ofFen(1500))
        // 375 + 1500 fen = 1875 fen, shown as 18.75.
        assertEquals("18.75", state.finalPayable())
        // A balance equal to the payable suffices, one fen less does not, and a balance that
        // cannot be parsed counts as insufficient.
        assertTrue(hasSufficientPickupBalance("18.75", state.finalPayable()))
        assertFalse(hasSufficientPickupBalance("18.74", state.finalPayable()))
        assertFalse(hasSufficientPickupBalance("abc", state.finalPayable()))
    }

    @Test
    fun expressDeliveryIsBlockedUntilTheChosenCourierIsAmongTheLoadedOptions() {
        val sf = CheckoutShippingOption(2, "顺丰陆运", "15.00", "15.00")
        // While freight is loading, loading is the block reason.
        assertEquals("正在查询运费", PickupCheckoutState(shippingLoading = true).shippingBlockReason)
        // Courier 3 is chosen, but the loaded options hold only courier 2.
        assertEquals("暂无可用快递方式", PickupCheckoutState(expressCompany = 3, shippingOptions = listOf(sf)).shippingBlockReason)
        // Once the chosen courier is among the options, nothing blocks.
        assertNull(PickupCheckoutState(expressCompany = 2, shippingOptions = listOf(sf)).shippingBlockReason)
        // Store pickup needs no courier.
        assertNull(PickupCheckoutState(deliveryType = 2, shippingLoading = true).shippingBlockReason)
        // The checkout opens for the CREATE_ORDER action but not for VIEW_ORDER.
        assertTrue(canOpenPickupCheckout("CREATE_ORDER"))
        assertFalse(canOpenPickupCheckout("VIEW_ORDER"))
    }

    @Test
    fun aLaterReservationPageAppendsWithoutRepeatsAndItsFailureKeepsTheRows() {
        // The first page replaces the list (append = false) with reservations 1 and 2 and reports
        // more to come.
        val first = PickupCheckoutState().afterReservationPageLoaded(
            ApiResult.Success(PageResult(listOf(reservation(1), reservation(2)), 1, 2, hasMore = true)), append = false,
        )
        val second = first.afterReservationPageLoaded(
            ApiResult.Success(PageResult(listOf(reservation(2), reservation(3)), 2, 2, hasMore = false)), append = true,
        )
        // Page two repeats reservation 2, which is kept once, giving 1, 2, 3; hasMore false ends
        // paging.
        assertEquals(listOf(1L, 2L, 3L), second.reservations.map { it.id })
        assertFalse(second.reservationsHasMore)
        // A failed append keeps rows 1 and 2 and records its error as a load-more error, leaving
        // the page-level error null.
        val failed = first.afterReservationPageLoaded(ApiResult.Error(500, "服务繁忙"), append = true)
        assertEquals(listOf(1L, 2L), failed.reservations.map { it.id })
        assertEquals("服务繁忙", failed.reservationsLoadMoreError)
        assertNull(failed.reservationsError)
    }

    /**
     * An order with id 7 and 12.5 g of metal, whose status and postage vary; postage defaults to
     * 12.00.
     */
    private fun deposit(status: Int, postage: String = "12.00") =
        PostalDepositOrder(7, "PD7", status, emptyList(), listOf(MetalWeightEntry(1, 12.5)), "2026-12-18 10:00:00", postage)

    @Test
    fun theExchangeAgreementIsReadyOnlyWithText() = runBlocking {
        // The agreement loader is given a fetch function; here the text is padded with spaces, and
        // the ready result holds it trimmed.
        val ready = loadMetalExchangeAgreement { name -> ApiResult.Success(Agreement(name, name, " 提货协议正文 ")) }
        assertTrue(ready.isReady)
        assertEquals("提货协议正文", ready.content)
        // Text made only of spaces is not ready.
        assertFalse(loadMetalExchangeAgreement { ApiResult.Success(Agreement(it, it, "  ")) }.isReady)
        val missing = loadMetalExchangeAgreement { ApiResult.Error(400, "协议不存在") }
        assertFalse(missing.isReady)
        // A failed fetch is not ready and carries the server's message as its reason.
        assertEquals("协议不存在", missing.unavailableMessage)
    }

    @Test
    fun onlyAnInspectedDepositOpensItsReportAndAnUnpaidPostageKeepsTheList() = runBlocking {
        var loads = 0
        var paid = false
        // Each list load is counted and returns one status-2 deposit; the refresh call reports
        // whether the postage is paid.
        val deposits = repository<DepositRepository> { name, _ ->
            when (name) {
                "getPostalDepositOrders" -> { loads++; ApiResult.Success(PostalDepositOrderPage(listOf(deposit(2)), 1, hasMore = false)) }
                "refreshPostalDepositPayment" -> ApiResult.Success(paid)
                else -> null
            }
        }
        val orders = StoreGoldOrderViewModel(deposits, dispatchers)
        // Creating the view model loads the list once.
        assertEquals(1, loads)
        // Awaiting receipt (0), received (1) and inspecting (5) have no report yet.
        listOf(0, 1, 5, 2).forEach { orders.sendEvent(StoreGoldOrderEvent.OrderClicked(deposit(it))) }
        assertEquals(StoreGoldOrderEffect.NavigateToReport(deposit(2)), orders.effect.next())
        // Unpaid postage only says so; a paid one reloads the list.
        orders.sendEvent(StoreGoldOrderEvent.RefreshOrderClicked(deposit(2)))
        assertEquals(StoreGoldOrderEffect.ShowToast("订单未支付"), orders.effect.next())
        // Unpaid postage only shows a toast; the list is not reloaded.
        assertEquals(1, loads)
        paid = true
        orders.sendEvent(StoreGoldOrderEvent.RefreshOrderClicked(deposit(2)))
        // Paid postage reloads the list, and refreshingOrderNo is cleared afterwards.
        assertEquals(2, loads)
        assertNull(orders.currentState.refreshingOrderNo)
    }

    @Test
    fun aReportWithPostageIsPaidByAlipayBeforeItIsConfirmedAndOneWithoutIsConfirmedAtOnce() = runBlocking {
        val notarized = mutableListOf<List<Any?>>()
        // notarizePostalDeposit records its arguments minus the last one and returns an order
        // number with an Alipay payload; the payment refresh answers unpaid every time.
        val deposits = repository<DepositRepository> { name, args ->
            when (name) {
                "notarizePostalDeposit" -> { notarized += args.dropLast(1); ApiResult.Success(PostalDepositNotarizeResult("PRE1", "alipay_sdk=stub")) }
                "refreshPostalDepositPayment" -> ApiResult.Success(false)
                else -> null
            }
        }
        val users = repository<UserRepository> { _, _ -> null }
        val withPostage = StoreGoldReportViewModel(deposit(2), deposits, users, dispatchers)
        withPostage.sendEvent(StoreGoldReportEvent.ConfirmReport)
        assertTrue(withPostage.currentState.showPaymentPopup)
        // With 12.00 postage, confirming only opens the payment popup; nothing is notarized yet.
        assertTrue(notarized.isEmpty())
        withPostage.sendEvent(StoreGoldReportEvent.ConfirmPayment)
        // Confirming the payment notarizes deposit 7, with 2 as the second argument.
        assertEquals(listOf<Any?>(7L, 2), notarized.single())
        // The payload and order number returned by notarize are passed on to Alipay.
        assertEquals(StoreGoldReportEffect.LaunchAlipay("alipay_sdk=stub", "PRE1"), withPostage.effect.next())
        // Alipay's answer is checked with the shop, which has not recorded the payment.
        withPostage.onAlipayFinished(success = true, cancelled = false, callbackOrderNo = "PRE1")
        // Even when Alipay reports success, the shop's refresh says unpaid, so the user sees a
        // failure toast.
        assertEquals(StoreGoldReportEffect.ShowToast("支付失败，请重试"), withPostage.effect.next())
        withPostage.onAlipayFinished(success = false, cancelled = true, callbackOrderNo = "PRE1")
        // A cancelled payment gets its own toast.
        assertEquals(StoreGoldReportEffect.ShowToast("您已取消支付"), withPostage.effect.next())

        notarized.clear()
        val free = StoreGoldReportViewModel(deposit(2, postage = "0"), deposits, users, dispatchers)
        free.sendEvent(StoreGoldReportEvent.ConfirmReport)
        // Zero postage notarizes at once, with null where the paid case sent 2, then shows a toast
        // and returns to the order list.
        assertEquals(listOf<Any?>(7L, null), notarized.single())
        assertEquals(StoreGoldReportEffect.ShowToast("确认成功"), free.effect.next())
        assertEquals(StoreGoldReportEffect.NavigateToOrderList, free.effect.next())
    }

    @Test
    fun aPickupPaidInTheYikeCashierIsQueriedWhenTheAppComesBack() = runBlocking {
        // The lifecycle the view model observes; the test switches it by hand.
        val lifecycle = MutableStateFlow(AppLifecycleState.FOREGROUND)
        val queried = mutableListOf<List<Any?>>()
        val yikeOrder = YikeBusinessOrder("P1", PaymentSceneKey.PICKUP, "TH1", "token", "", YikePaymentMethod.ALIPAY)
        val withdraws = repository<WithdrawRepository> { name, _ ->
            when (name) {
                "getReservationsPage" -> ApiResult.Success(PageResult(emptyList<MaterialReservation>(), 1, 30, hasMore = false))
                "getOrdersPage" -> ApiResult.Success(PageResult(emptyList<WithdrawOrder>(), 1, 20, hasMore = false))
                else -> null
            }
        }
        val yike = repository<YikePaymentRepository> { name, args ->
            if (name == "queryBusinessOrder") { queried += args.dropLast(1); ApiResult.Success(yikeOrder.copy(fulfillmentStatus = "SUCCEEDED")) } else null
        }
        // Only the withdraw and Yike fakes answer; every other repository returns null for any
        // call.
        val vm = PickupCheckoutViewModel(
            withdraws, repository { _, _ -> null }, repository { _, _ -> null }, repository { _, _ -> null },
            repository { _, _ -> null }, yike, repository { _, _ -> null }, repository { _, _ -> null },
            repository { _, _ -> null }, lifecycle, dispatchers,
        )
        // The checkout's Yike order went to the cashier, which opened; the query waits for the user to come back.
        vm.updateState { it.copy(pendingYikeOrder = yikeOrder) }
        // The cashier opened, but no query runs while the app stays in the foreground.
        vm.sendEvent(PickupCheckoutEvent.YikeCashierLaunchResult(opened = true))
        assertTrue(queried.isEmpty())
        lifecycle.value = AppLifecycleState.BACKGROUND
        // Going to the background and coming back triggers the query.
        lifecycle.value = AppLifecycleState.FOREGROUND
        // The succeeded query completes the payment with TH1, the third value of the Yike order.
        assertEquals(PickupCheckoutEffect.PaymentCompleted("TH1"), vm.effect.next())
        // The query is made with the order's first three values: P1, the PICKUP scene and TH1.
        assertEquals(listOf<Any?>("P1", PaymentSceneKey.PICKUP, "TH1"), queried.single())
    }
}
