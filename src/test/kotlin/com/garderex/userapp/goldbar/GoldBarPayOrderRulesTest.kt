/*
 * Checks the gold-bar pay-order view model and the helpers around it, each against fakes built
 * inside the test. model() wires a GoldBarPayOrderViewModel to repository fakes that answer by
 * method name: the order fixture, a price preview keyed on delivery type, a wallet balance given
 * in yuan and a gold delivery minimum. An optional checkout lambda answers first, which lets a
 * test drive the buy-now path of quoting and locking. Each test sends events in the order a user
 * would, then reads currentState, the effects collected into the shared list, or the params the
 * pay fake recorded. The last tests go past the view model to the pure price and calendar helpers,
 * the voucher view model's balance replenish, and the material top-up coordinator's market check.
 */
package com.garderex.userapp.goldbar

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.dto.MetalConfigDto
import com.garderex.userapp.data.remote.dto.MiniProgramConfigDto
import com.garderex.userapp.domain.model.Agreement
import com.garderex.userapp.domain.model.Gender
import com.garderex.userapp.domain.model.GoldBarOrderDetail
import com.garderex.userapp.domain.model.GoldBarOrderLine
import com.garderex.userapp.domain.model.GoldBarPricePreview
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.model.WalletBalance
import com.garderex.userapp.domain.repository.GoldBarOrderSubmitParams
import com.garderex.userapp.domain.repository.GoldBarOrderSubmitResult
import com.garderex.userapp.feature.goldbar.GoldBarPayOrderEffect
import com.garderex.userapp.feature.goldbar.GoldBarPayOrderEvent
import com.garderex.userapp.feature.goldbar.GoldBarPayOrderViewModel
import com.garderex.userapp.feature.goldbar.PickupCalendarMonth
import com.garderex.userapp.feature.goldbar.computeFooterTotal
import com.garderex.userapp.feature.goldbar.courierPayAmount
import com.garderex.userapp.feature.goldbar.CourierOption
import com.garderex.userapp.feature.goldbar.resolveGoldBarAgreementPolicy
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutRequest
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutResultDto
import com.garderex.userapp.data.remote.dto.GoldBarOrderDetailDto
import com.garderex.userapp.data.remote.dto.GoldBarOrderItemDto
import com.garderex.userapp.domain.model.GoldBarCheckoutSelection
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.PaymentScene
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.PaymentScenePolicy
import com.garderex.userapp.feature.voucher.VoucherEffect
import com.garderex.userapp.feature.voucher.VoucherEvent
import com.garderex.userapp.feature.voucher.VoucherViewModel
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCoordinator
import com.garderex.userapp.feature.materialtopup.MaterialTopUpPrepareResult
import com.garderex.userapp.feature.materialtopup.MaterialTopUpRequest
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the gold-bar pay-order view model: weights, prices, pickup dates, balance payment and its error paths. */
class GoldBarPayOrderRulesTest : RulesTest() {
    /**
     * Whatever name it is given, this lambda returns a 500 ApiResult.Error with a fixed message,
     * so what it hands back is always a failed result.
     */
    override val unexpected: (String) -> Any = { ApiResult.Error(500, "不可用") }

    /**
     * Read once per test instance. The order fixture and the locked checkout both expire 600_000
     * ms, or ten minutes, after it, so neither deadline passes while a test runs.
     */
    private val now = System.currentTimeMillis()

    /** An unpaid 10 g gold order locked at 620.30/g, kept as storage (3). */
    private val order = GoldBarOrderDetail(
        id = 1, orderNo = "GB1", status = 7, statusName = "已锁价",
        items = listOf(GoldBarOrderLine("足金投资金条 10g", "", 1, 10.0, 1, 80.0, 0.0, unitWeight = 10.0)),
        payAmount = 6203.0, payHandlingFee = 0.0, realTimePrice = 620.3, deliveryType = 3, createTime = "",
        expireMs = now + 600_000, expired = false, payStatus = 0, shippingFee = 0.0, metalType = 1,
        laborAmount = 0.0, extraFee = 0.0, totalWeight = 10.0, phone = "", expressCompany = "", expressNo = "", pickupCode = "",
    )

    /**
     * The pay fake appends each submitOrder's params after submit() has run, whether that result
     * was a success or an error. The list is shared by every model built in one test.
     */
    private val submitted = mutableListOf<GoldBarOrderSubmitParams>()
    /**
     * Filled by the collector that model() launches. Like submitted, it belongs to the test
     * instance, so a test that builds a second model clears it when it wants only that model's
     * effects.
     */
    private val effects = mutableListOf<GoldBarPayOrderEffect>()

    /**
     * balanceYuan is multiplied by 100 into fen for the wallet, and minimumGold becomes gold's
     * delivery minimum in the config. submit decides the result of the balance payment. checkout
     * is asked first on every order-repository call, so a test can answer previewSelection and
     * lockForPayment itself; when it returns null, getDetail and previewPrice fall back to the
     * fixtures.
     */
    private fun model(
        balanceYuan: Long,
        minimumGold: String = "10",
        submit: () -> ApiResult<GoldBarOrderSubmitResult> = { ApiResult.Success(GoldBarOrderSubmitResult("GB1", null)) },
        orderNo: String = "GB1",
        checkout: (String, List<Any?>) -> Any? = { _, _ -> null },
    ): GoldBarPayOrderViewModel {
        // Balance pay is switched on, and gold's only config sits under the app's "au" key with
        // the soldGold agreement code. The settings fake below answers getAgreement for that code
        // only.
        val config = MiniProgramConfigDto(
            goldBarMallBalancePayEnabled = true,
            metalConfigs = listOf(MetalConfigDto(metalType = "au", agreementCode = "soldGold", minimumWithdrawalWeight = minimumGold)),
        )
        // Most tests pass GB1, an order that already exists. The buy-now tests pass a
        // checkout-selection route argument instead, and the view model then asks for a quote
        // rather than for getDetail.
        val vm = GoldBarPayOrderViewModel(
            orderNo = orderNo,
            repository = repository { name, args ->
                checkout(name, args) ?: when (name) {
                    "getDetail" -> ApiResult.Success(order)
                    // The price follows the delivery asked for: pickup adds the labour fee.
                    "previewPrice" -> ApiResult.Success(
                        GoldBarPricePreview(args[1] as Int, args[2] as Int?, if (args[1] == 3) 6203.0 else 6283.0, 80.0, 0.0, 0.0, 0.0),
                    )
                    else -> null
                }
            },
            payRepository = repository { name, args ->
                if (name == "submitOrder") submit().also { submitted += args[0] as GoldBarOrderSubmitParams } else null
            },
            userRepository = repository { name, _ ->
                if (name == "getProfile") {
                    ApiResult.Success(User(1, "张三", null, Gender.MALE, null, 1, 0, 0, VerifyStatus.VERIFIED))
                } else null
            },
            walletRepository = repository { name, _ ->
                if (name == "getBalance") ApiResult.Success(WalletBalance(Money.ofFen(balanceYuan * 100), emptyMap())) else null
            },
            settingsApi = object : MiniProgramConfigApi {
                // Every config read returns the one DTO built above.
                override suspend fun getConfig(): MiniProgramConfigDto = config
            },
            imagePicker = ImagePicker(),
            integralDeductionRepository = repository { _, _ -> null },
            alipayPayment = AlipayPayment(),
            settingsRepository = repository { name, args ->
                if (name == "getAgreement" && args[0] == "soldGold") ApiResult.Success(Agreement("买金协议", "soldGold", "<p>买金协议</p>")) else null
            },
            withdrawRepository = repository { name, args ->
                if (name == "getAvailableReservationDates" && args[0] == 1 && args[1] == 10.0) ApiResult.Success(listOf("2026-12-21", "2026-12-22")) else null
            },
            paymentSceneRepository = repository { _, _ -> null },
            yikePaymentRepository = repository { _, _ -> null },
            eSignRepository = repository { _, _ -> null },
            lifecycleState = MutableStateFlow(AppLifecycleState.BACKGROUND),
        )
        // Dispatchers.Unconfined starts the collector at once, so effects sent by the very first
        // event are already caught.
        CoroutineScope(Dispatchers.Unconfined).launch { vm.effect.collect { effects += it } }
        return vm
    }

    /**
     * Toast messages in the order they were emitted; tests read last() to get the newest one.
     */
    private fun toasts() = effects.filterIsInstance<GoldBarPayOrderEffect.ShowToast>().map { it.message }

    @Test
    fun balancePaymentAsksForThePasswordThenSubmitsTheOrderAsPaidFromBalance() {
        // 10,000 yuan is 1,000,000 fen, which covers the 6,203.00 that the storage order costs.
        val vm = model(balanceYuan = 10_000)
        // The price preview is loaded while the model is built, before any event is sent.
        assertTrue(vm.currentState.pricePreviewReady)
        // Storage needs neither a receiver nor a date, so a single NextStep reaches the payment
        // step.
        vm.sendEvent(GoldBarPayOrderEvent.NextStep)
        assertEquals(2, vm.currentState.currentStep)
        vm.sendEvent(GoldBarPayOrderEvent.SetPayType("yue"))
        vm.sendEvent(GoldBarPayOrderEvent.Submit(false))
        // The purchase agreement must be accepted first.
        assertEquals("请先阅读并同意《黄金买金协议》", toasts().last())
        assertFalse(vm.currentState.showPayPasswordSheet)

        // With the flag true, the password sheet opens but nothing is sent until the password
        // arrives.
        vm.sendEvent(GoldBarPayOrderEvent.Submit(true))
        assertTrue(vm.currentState.showPayPasswordSheet)
        assertTrue(submitted.isEmpty())
        vm.sendEvent(GoldBarPayOrderEvent.PayPasswordSubmitted("123456"))
        val sent = submitted.single()
        // Storage is delivery type 3 and needs no address, so addressId stays null.
        assertEquals(listOf("GB1", "yue", 3, "123456"), listOf(sent.orderNo, sent.payType, sent.deliveryType, sent.payPassword))
        assertNull(sent.addressId)
        val success = effects.filterIsInstance<GoldBarPayOrderEffect.SubmitSuccess>().single().result
        // The success result repeats the order number, pay type, delivery type and the storage
        // price: 10 g at 620.30 is 6203.0.
        assertEquals(listOf<Any?>("GB1", "yue", 3, 6203.0), listOf(success.orderNo, success.payType, success.deliveryType, success.payAmount))
        assertFalse(vm.currentState.showPayPasswordSheet)
    }

    @Test
    fun aShortBalanceOpensTheRechargeDialogAndARejectedPaymentKeepsThePasswordSheet() {
        // 1,000 yuan falls short of 6,203.00, so Submit opens the recharge dialog and not the
        // password sheet.
        val poor = model(balanceYuan = 1_000)
        poor.sendEvent(GoldBarPayOrderEvent.NextStep)
        poor.sendEvent(GoldBarPayOrderEvent.SetPayType("yue"))
        poor.sendEvent(GoldBarPayOrderEvent.Submit(true))
        assertTrue(poor.currentState.showBalanceInsufficientDialog)
        assertFalse(poor.currentState.showPayPasswordSheet)
        // Asking to recharge closes the dialog and emits the NavigateRecharge effect.
        poor.sendEvent(GoldBarPayOrderEvent.RequestRecharge)
        assertFalse(poor.currentState.showBalanceInsufficientDialog)
        assertTrue(GoldBarPayOrderEffect.NavigateRecharge in effects)

        effects.clear()
        // The server rejects the payment with a 500 error; its message becomes the toast.
        val rejected = model(balanceYuan = 10_000, submit = { ApiResult.Error(500, "支付密码错误") })
        rejected.sendEvent(GoldBarPayOrderEvent.NextStep)
        rejected.sendEvent(GoldBarPayOrderEvent.SetPayType("yue"))
        rejected.sendEvent(GoldBarPayOrderEvent.Submit(true))
        rejected.sendEvent(GoldBarPayOrderEvent.PayPasswordSubmitted("000000"))
        assertEquals("支付密码错误", toasts().last())
        // A failed try counts one attempt, keeps the sheet open for another try and clears the
        // submitting flag.
        assertEquals(1, rejected.currentState.payPasswordAttempt)
        assertTrue(rejected.currentState.showPayPasswordSheet)
        assertFalse(rejected.currentState.submitting)
        assertTrue(effects.none { it is GoldBarPayOrderEffect.SubmitSuccess })
    }

    @Test
    fun pickupNeedsTheReceiverAndABookableDateAndIsRepricedWithItsFees() {
        val vm = model(balanceYuan = 10_000)
        // Pickup, type 2, is repriced through previewPrice: 6203.00 plus the 80.00 labour fee
        // gives 6283.00.
        vm.sendEvent(GoldBarPayOrderEvent.SetDeliveryType(2))
        assertEquals(2, vm.currentState.deliveryType)
        assertEquals(6283.0, vm.currentState.detail?.payAmount)
        vm.sendEvent(GoldBarPayOrderEvent.NextStep)
        // The receiver's name and phone are checked before the pickup date is.
        assertEquals("请填写提货人信息", toasts().last())
        vm.sendEvent(GoldBarPayOrderEvent.ReceiverNameChanged("张三"))
        vm.sendEvent(GoldBarPayOrderEvent.ReceiverPhoneChanged("13800000001"))
        vm.sendEvent(GoldBarPayOrderEvent.NextStep)
        assertEquals("请选择提货日期", toasts().last())
        // A missing date keeps the user on step 1.
        assertEquals(1, vm.currentState.currentStep)

        // The bookable days are asked for the order's metal and weight.
        vm.sendEvent(GoldBarPayOrderEvent.OpenPickupCalendar)
        // The withdraw fake answers only for metal type 1 and weight 10.0, so getting these dates
        // back shows the request used the order's own values.
        assertEquals(listOf("2026-12-21", "2026-12-22"), vm.currentState.pickupAvailableDates)
        // Tapping a day outside the list only raises a toast.
        vm.sendEvent(GoldBarPayOrderEvent.PickupUnavailableDateClicked)
        assertEquals("该日期不可预约", toasts().last())
        vm.sendEvent(GoldBarPayOrderEvent.PickupDateChanged("2026-12-22"))
        // Once a bookable date is chosen, every pickup check passes and NextStep moves to step 2.
        vm.sendEvent(GoldBarPayOrderEvent.NextStep)
        assertEquals(2, vm.currentState.currentStep)
    }

    @Test
    fun barsBelowTheDeliveryMinimumCanOnlyBeStored() {
        // The 20 g minimum is more than the order's 10 g total weight.
        val vm = model(balanceYuan = 10_000, minimumGold = "20")
        // Type 1 is refused with a toast naming the minimum, and the delivery type stays at
        // storage, 3.
        vm.sendEvent(GoldBarPayOrderEvent.SetDeliveryType(1))
        assertEquals("该规格合计克重不足20g，仅支持存料加工", toasts().last())
        assertEquals(3, vm.currentState.deliveryType)
        // Pickup, type 2, is refused the same way.
        vm.sendEvent(GoldBarPayOrderEvent.SetDeliveryType(2))
        assertEquals(3, vm.currentState.deliveryType)
    }

    @Test
    fun agreementPolicyIsReadByTheAppsMetalKeys() {
        val configs = listOf(
            MetalConfigDto(metalType = "AU ", agreementCode = "soldGold"),
            MetalConfigDto(metalType = "ag", agreementCode = "", esignAgreementId = "0"),
        )
        // Metal 1 still finds the gold config although its key is upper case and ends in a space.
        // It takes the soldGold code, with no e-sign id and no error.
        val gold = resolveGoldBarAgreementPolicy(1, configs)
        assertEquals(listOf<Any?>("黄金买金协议", "soldGold", null, null), listOf(gold.title, gold.agreementCode, gold.eSignAgreementId, gold.error))
        // An unusable e-sign id is a config error; a metal without config is one too; an unknown metal type is its own error.
        assertEquals("协议配置异常，请联系客服", resolveGoldBarAgreementPolicy(3, configs).error)
        assertEquals("协议配置异常，请联系客服", resolveGoldBarAgreementPolicy(2, configs).error)
        assertEquals("金属类型异常", resolveGoldBarAgreementPolicy(9, configs).error)
        // Numeric metal keys are not the app's form.
        assertEquals("协议配置异常，请联系客服", resolveGoldBarAgreementPolicy(1, listOf(MetalConfigDto(metalType = "1", agreementCode = "soldGold"))).error)
    }

    @Test
    fun pricesAddTheAlipayFeeOnlyAndHalveCourierFeesForSvip() {
        // The 0.6 fee is added only for alipay: 100.0 + 0.6 shows as 100.60, while yue shows
        // 100.00.
        assertEquals("100.60", computeFooterTotal(100.0, 0.6, "alipay"))
        assertEquals("100.00", computeFooterTotal(100.0, 0.6, "yue"))
        // The total is rounded to two decimal places, so 0.005 shows as 0.01.
        assertEquals("0.01", computeFooterTotal(0.005, 0.0, "transfer"))
        // With svipHalf set, the 23.0 price is halved to 11.5.
        assertEquals(11.5, courierPayAmount(CourierOption(1, "顺丰空运", false, 3, price = 23.0), svipHalf = true), 0.0)
        // An option whose boolean flag is true costs 0.0, whatever its price.
        assertEquals(0.0, courierPayAmount(CourierOption(3, "顺丰到付", true, 4, price = 23.0), svipHalf = false), 0.0)
        // A quotedPrice of 30.0 is charged as it stands; the SVIP halving does not reduce it.
        assertEquals(30.0, courierPayAmount(CourierOption(1, "顺丰空运", false, 3, price = 23.0, quotedPrice = 30.0), svipHalf = true), 0.0)
    }

    @Test
    fun pickupCalendarMonthsStepAcrossTheYear() {
        // A December month, which the next lines step forward into January of the following year.
        val december = PickupCalendarMonth(2026, 12, emptyList(), java.time.LocalDate.of(2026, 12, 1).toEpochDay())
        val january = december.nextMonth()
        assertEquals(2027L to 1L, january.year to january.month)
        // 1 January 2027 is a Friday: five blanks lead a Sunday-first week.
        assertEquals(5, january.days.takeWhile { it.day == null }.size)
        // Blank cells have a null day, and all 31 days follow the five leading blanks.
        assertEquals(31, january.days.count { it.day != null })
        // The last cell is the 31st, given as an ISO date string.
        assertEquals("2027-01-31", january.days.last().date)
        // previousMonth also crosses the year boundary, going back to December of the year before.
        val back = january.previousMonth()
        assertEquals(2026L to 12L, back.year to back.month)
    }

    @Test
    fun aBarBoughtNowIsPricedBeforeItsPaymentStepThenLockedAndPaidAsTheLockedOrder() {
        // The quote is one 10 g bar at 620.30, 6203.00 in all, kept as storage.
        val quote = GoldBarOrderDetailDto(
            orderItems = listOf(GoldBarOrderItemDto(productName = "足金投资金条 10g", metalType = 1, weight = "10", quantity = 1)),
            payAmount = "6203.00", realTimePrice = "620.30", deliveryType = 3, metalType = 1, checkoutMode = "APP_REALTIME",
        )
        // Counts previewSelection calls, so the test can tell the quote made on opening from the
        // one made on the first NextStep.
        var quotes = 0
        val locks = mutableListOf<GoldBarCheckoutRequest>()
        // GoldBarCheckoutSelection(1, 1) becomes a route argument for product 1, quantity 1. No
        // order exists yet, so opening the page asks previewSelection for a quote.
        val vm = model(balanceYuan = 10_000, orderNo = GoldBarCheckoutSelection(1, 1).toRouteArgument()) { name, args ->
            when (name) {
                "previewSelection" -> ApiResult.Success(GoldBarCheckoutResultDto(quote, "6203.00")).also { quotes++ }
                "lockForPayment" -> ApiResult.Success(quote.copy(orderNo = "GB9", status = "7", payStatus = 0, expireTime = "${(now + 600_000) / 1000}"))
                    .also { locks += args[0] as GoldBarCheckoutRequest }
                else -> null
            }
        }
        // The price shown comes from the quote.
        assertEquals(6203.0, vm.currentState.detail?.payAmount)
        // The first tap only prices the checkout afresh; the next one, priced, moves on to payment.
        vm.sendEvent(GoldBarPayOrderEvent.NextStep)
        // Opening made one quote and the first NextStep made a second, while the step stays at 1.
        assertEquals(listOf(2, 1), listOf(quotes, vm.currentState.currentStep))
        vm.sendEvent(GoldBarPayOrderEvent.NextStep)
        assertEquals(2, vm.currentState.currentStep)
        vm.sendEvent(GoldBarPayOrderEvent.SetPayType("yue"))
        vm.sendEvent(GoldBarPayOrderEvent.Submit(true))
        // The checkout is locked as an order first; the balance payment then pays that order.
        val lock = locks.single()
        // The lock sends the product, the quantity, delivery type 3 and the chosen pay type.
        assertEquals(listOf<Any?>(1L, 1, 3, "yue"), listOf(lock.productId, lock.quantity, lock.deliveryType, lock.payType))
        assertTrue(vm.currentState.showPayPasswordSheet)
        vm.sendEvent(GoldBarPayOrderEvent.PayPasswordSubmitted("123456"))
        // The balance payment goes to GB9, the order number the lock returned, and not to the
        // route argument.
        assertEquals("GB9", submitted.single().orderNo)
        assertEquals(1, effects.filterIsInstance<GoldBarPayOrderEffect.SubmitSuccess>().size)

        // A quote the server cannot give leaves nothing to pay.
        val unquoted = model(balanceYuan = 10_000, orderNo = GoldBarCheckoutSelection(1, 1).toRouteArgument()) { name, _ ->
            if (name == "previewSelection") ApiResult.Success(GoldBarCheckoutResultDto(null)) else null
        }
        // With no quote there is no detail, and the error text is set in its place.
        assertNull(unquoted.currentState.detail)
        assertEquals("贵金属报价暂不可用", unquoted.currentState.error)
    }

    @Test
    fun aLockedOrderWithoutAnExpiryTimeIsStillPaid() {
        val quote = GoldBarOrderDetailDto(
            orderItems = listOf(GoldBarOrderItemDto(productName = "足金投资金条 10g", metalType = 1, weight = "10", quantity = 1)),
            payAmount = "6203.00", realTimePrice = "620.30", deliveryType = 3, metalType = 1, checkoutMode = "APP_REALTIME",
        )
        // Here lockForPayment returns the order with no expireTime at all.
        val vm = model(balanceYuan = 10_000, orderNo = GoldBarCheckoutSelection(1, 1).toRouteArgument()) { name, _ ->
            when (name) {
                "previewSelection" -> ApiResult.Success(GoldBarCheckoutResultDto(quote, "6203.00"))
                "lockForPayment" -> ApiResult.Success(quote.copy(orderNo = "GB9", status = "7", payStatus = 0))
                else -> null
            }
        }
        // The first NextStep quotes again; the second moves on to payment.
        vm.sendEvent(GoldBarPayOrderEvent.NextStep)
        vm.sendEvent(GoldBarPayOrderEvent.NextStep)
        vm.sendEvent(GoldBarPayOrderEvent.SetPayType("yue"))
        vm.sendEvent(GoldBarPayOrderEvent.Submit(true))
        // No expiry time means no local deadline: the locked order goes on to the balance payment.
        assertTrue(vm.currentState.showPayPasswordSheet)
        vm.sendEvent(GoldBarPayOrderEvent.PayPasswordSubmitted("123456"))
        assertEquals("GB9", submitted.single().orderNo)
    }

    @Test
    fun aVoucherPaidFromTheBalanceCompletesOnlyWhenTheServerSaysSoAndRetriesWithTheSameRequest() {
        // Each replenish call takes the next answer in turn: processing, then a failure, then
        // completion.
        val answers = mutableListOf<ApiResult<String>>(
            ApiResult.Success("PROCESSING"), ApiResult.Error(500, "余额不足"), ApiResult.Success("COMPLETED"),
        )
        // Holds the first argument of each replenish call, which is the request id.
        val requestIds = mutableListOf<String>()
        // The scene offers one method, balance, and it is available; the assertion below shows it
        // is selected by default.
        val balance = PaymentMethodPolicy(PaymentMethodCode.BALANCE, "余额支付", PaymentMethodAvailability.AVAILABLE, true, true, null, null, null)
        val vm = VoucherViewModel(
            "LP1", 1, "620.30", now + 600_000, false,
            repository = repository { _, _ -> null },
            imagePicker = ImagePicker(),
            userRepository = repository { name, _ ->
                if (name == "getProfile") ApiResult.Success(User(1, "张三", null, Gender.MALE, null, 1, 0, 0, VerifyStatus.VERIFIED)) else null
            },
            paymentSceneRepository = repository { name, args ->
                when (name) {
                    "getPolicy" -> ApiResult.Success(PaymentScenePolicy(true, 1, listOf(PaymentScene(PaymentSceneKey.PURCHASE_AU, "买金", listOf(balance)))))
                    "submitBalanceReplenish" -> answers.removeAt(0).also { requestIds += args[0] as String; assertEquals("LP1", args[1]) }
                    else -> null
                }
            },
            lifecycleState = MutableStateFlow(AppLifecycleState.BACKGROUND),
            dispatchers = dispatchers,
        )
        // Collects both error and toast messages in the order they were emitted.
        val shown = mutableListOf<String>()
        CoroutineScope(Dispatchers.Unconfined).launch {
            vm.effect.collect { if (it is VoucherEffect.ShowError) shown += it.message else if (it is VoucherEffect.ShowToast) shown += it.message }
        }
        assertEquals("balance", vm.currentState.selectedPaymentMode)
        // This Submit is stopped by the unaccepted agreement and uses up none of the answers.
        vm.sendEvent(VoucherEvent.Submit)
        assertEquals("请先阅读并同意黄金买金协议", shown.last())
        vm.sendEvent(VoucherEvent.ToggleAgreement)
        vm.sendEvent(VoucherEvent.Submit)
        // A processing answer gives a message to check the order later and does not complete the
        // voucher.
        assertEquals("余额补料结果处理中，请稍后查询订单", shown.last())
        vm.sendEvent(VoucherEvent.Submit)
        assertEquals("余额不足", shown.last())
        // A failed call leaves the voucher open for another try.
        assertFalse(vm.currentState.isSubmitted)
        vm.sendEvent(VoucherEvent.Submit)
        assertEquals("补料成功", shown.last())
        // Only the completed answer marks the voucher as submitted.
        assertTrue(vm.currentState.isSubmitted)
        // Every try of one payment carries the same request id, so the server settles it once.
        assertEquals(1, requestIds.distinct().size)
        // Three calls share one id: neither the processing answer nor the failure starts a new
        // request.
        assertEquals(3, requestIds.size)
    }

    @Test
    fun aForceClosedMarketRefusesAMaterialTopUp() = runBlocking {
        // The mock engine answers every HTTP request with 503, so the only quote the client holds
        // is the packet parsed below.
        val ws = GoldQuoteWsClient(
            wsHttpClient = HttpClient(MockEngine { respondError(HttpStatusCode.ServiceUnavailable) }),
            dispatchers = dispatchers,
            lifecycleState = MutableStateFlow(AppLifecycleState.UNKNOWN),
        )
        // A gold quote with available set to 1 and an expiry far ahead, fed straight into the
        // client.
        ws.parsePacket(
            """{"code":200,"data":{"metalType":1,"metalCode":"gold","quoteId":"Q1","available":1,"baseSellPrice":"",
               "finalBuyPrice":"620.30","finalRecyclePrice":"598.00","expiresAt":"2099-01-01T00:00:00Z"}}""",
        )
        // The config's isOpen is the force-close switch.
        var forceClosed = true
        val coordinator = MaterialTopUpCoordinator(
            walletRepository = repository { name, _ ->
                if (name == "getBalance") ApiResult.Success(WalletBalance(Money.ofFen(0), emptyMap(), mapOf(MetalType.GOLD to "0"))) else null
            },
            goldQuoteWsClient = ws,
            goldQuoteRepository = repository { name, _ -> if (name == "isMarketForceClosed") ApiResult.Success(forceClosed) else null },
            userRepository = repository { name, _ ->
                if (name == "getProfile") ApiResult.Success(User(1, "张三", null, Gender.MALE, null, 1, 0, 0, VerifyStatus.VERIFIED)) else null
            },
            homeRepository = repository { name, _ -> if (name == "getGoldBarCategories") ApiResult.Success(emptyList<Any>()) else null },
            orderRepository = null,
            authRepository = repository { name, _ -> if (name == "observeSession") flowOf(Session("t", 1, "张三", "")) else null },
        )
        // The cast throws if prepare returns anything other than Blocked, which fails the test.
        val closed = coordinator.prepare(MaterialTopUpRequest(1, 1.0, 1)) as MaterialTopUpPrepareResult.Blocked
        assertEquals("抱歉，暂未开盘，开盘后随时可继续补料", closed.message)
        forceClosed = false
        // Open, it gets past the market to the bar products (none here).
        val open = coordinator.prepare(MaterialTopUpRequest(1, 1.0, 1))
        // Passes on any result other than Blocked, or on a block for a different reason. It proves
        // only that the closed-market message is gone.
        assertTrue(open !is MaterialTopUpPrepareResult.Blocked || open.message != closed.message)
    }
}
