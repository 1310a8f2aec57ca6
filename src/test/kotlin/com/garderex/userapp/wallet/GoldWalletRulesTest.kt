/*
 * Drives the withdraw, BeiMall and voucher view models and the recharge-config resolver through
 * their rules. Each repository is faked by a lambda that switches on the called method's name,
 * records the arguments it cares about and returns null for the rest. Events go in with sendEvent.
 * An effect is awaited with withTimeout(2_000) around effect.first(), so a missing effect fails
 * after two seconds instead of hanging. State is read from currentState right after the events
 * that change it.
 */
package com.garderex.userapp.wallet

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.data.remote.dto.MiniProgramConfigDto
import com.garderex.userapp.data.repository.resolveRechargeConfig
import com.garderex.userapp.domain.model.BeiMallCategory
import com.garderex.userapp.domain.model.BeiMallHome
import com.garderex.userapp.domain.model.BeiMallProduct
import com.garderex.userapp.domain.model.FulfillmentType
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.RechargeMethod
import com.garderex.userapp.domain.model.ResolvedPaymentScene
import com.garderex.userapp.domain.repository.BeiMallRepository
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WithdrawRepository
import com.garderex.userapp.feature.beimall.BeiMallEffect
import com.garderex.userapp.feature.beimall.BeiMallEvent
import com.garderex.userapp.feature.beimall.BeiMallViewModel
import com.garderex.userapp.feature.voucher.VoucherViewModel
import com.garderex.userapp.feature.withdraw.WithdrawEffect
import com.garderex.userapp.feature.withdraw.WithdrawEvent
import com.garderex.userapp.feature.withdraw.WithdrawViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the wallet and gold areas' view models: withdraw weight checks, BeiMall direct exchange, voucher amount input. */
class GoldWalletRulesTest : RulesTest() {
    @Test
    fun withdrawWeightIsCheckedBeforeAnyRequestAndTheCheckedWeightIsSent() = runBlocking {
        // Holds each createOrder call's argument list, so the code can prove that no order went
        // out for an invalid weight and see what the valid one sent.
        val created = mutableListOf<List<Any?>>()
        // Counts getOrders calls: one from building the view model and one more after a successful
        // order.
        var orderLoads = 0
        val vm = WithdrawViewModel(repository<WithdrawRepository> { name, args ->
            when (name) {
                "getOrders" -> { orderLoads++; ApiResult.Success(emptyList<Any>()) }
                "createOrder" -> { created += args; ApiResult.Success("TH1") }
                else -> null
            }
        })
        // The order list loads as soon as the view model is built, before any event.
        assertEquals(1, orderLoads)
        // Each invalid input is paired with the error it must give: empty, not a number, then one
        // hundredth of a gram below 1 g and one hundredth above 10000 g.
        for ((input, message) in listOf(
            "" to "请输入提货克重",
            "abc" to "请输入有效的克重（如：10.50）",
            "0.99" to "提货重量须在 1g~10000g 之间",
            "10000.01" to "提货重量须在 1g~10000g 之间",
        )) {
            vm.sendEvent(WithdrawEvent.WeightChanged(input))
            vm.sendEvent(WithdrawEvent.CreateOrder)
            // Every invalid weight ends in an error effect, and createOrder stays uncalled, as the
            // check after the loop confirms.
            assertEquals(WithdrawEffect.ShowError(message), withTimeout(2_000) { vm.effect.first() })
        }
        assertTrue(created.isEmpty())

        vm.sendEvent(WithdrawEvent.SelectMetal(MetalType.SILVER))
        vm.sendEvent(WithdrawEvent.SetFulfillmentType(FulfillmentType.SELF_PICKUP))
        // Three decimals are not rejected; the weight is cut to 10.50 g and goes out as 1050
        // hundredths.
        vm.sendEvent(WithdrawEvent.WeightChanged("10.509"))
        vm.sendEvent(WithdrawEvent.CreateOrder)
        assertEquals(WithdrawEffect.CreateSuccess("TH1"), withTimeout(2_000) { vm.effect.first() })
        // The weight goes out as the Weight it was checked as: 10.50 g, the third decimal cut off.
        assertEquals(listOf<Any?>(MetalType.SILVER, 1050L, FulfillmentType.SELF_PICKUP), created.single().take(3))
        // A successful order clears the weight field but keeps the chosen metal.
        assertEquals("", vm.currentState.inputWeight)
        assertEquals(MetalType.SILVER, vm.currentState.selectedMetal)
        // Success reloads the order list, bringing the count to two.
        assertEquals(2, orderLoads)
    }

    /**
     * Builds a product with the given id and category; the fake gives each category one product
     * whose id is the category id times ten, so 7920 sits in category 792.
     */
    private fun product(id: Long, categoryId: Long) =
        BeiMallProduct(id, "券$id", "", "", "100", 5, categoryId, 0, "", emptyList(), "", 0L)

    @Test
    fun directExchangeCategoriesConfirmFirstAndGoldBeadsUseTheirOwnEndpoint() = runBlocking {
        // Records each exchange call as an endpoint prefix and the product id, in call order.
        val exchanged = mutableListOf<String>()
        val mall = repository<BeiMallRepository> { name, args ->
            when (name) {
                "getHome" -> ApiResult.Success(BeiMallHome(listOf(BeiMallCategory(792, "优惠券"), BeiMallCategory(829, "金珠券"), BeiMallCategory(5, "好物")), emptyList()))
                "getProductsByCategory" -> {
                    // The category id is the first argument; the answer is a single page holding
                    // that category's one product.
                    val categoryId = args[0] as Long
                    ApiResult.Success(PageResult(listOf(product(categoryId * 10, categoryId)), 1, 20, false))
                }
                "getSignInfo" -> ApiResult.Error(500, "无签到信息")
                "exchangeCouponProduct" -> { exchanged += "coupon:${args[0]}"; ApiResult.Error(500, "库存不足") }
                "exchangeGoldBeadCouponProduct" -> { exchanged += "bead:${args[0]}"; ApiResult.Success(Unit) }
                else -> null
            }
        }
        // The profile load fails, and the mall still loads its home and products.
        val users = repository<UserRepository> { name, _ -> if (name == "getProfile") ApiResult.Error(500, "未登录") else null }
        val vm = BeiMallViewModel(mall, repository<OrderRepository> { _, _ -> null }, users)

        // Loading selects the home's first category, 792.
        vm.sendEvent(BeiMallEvent.Load)
        assertEquals(792L, vm.currentState.selectedCategoryId)
        // In category 792, opening a product holds it for confirmation instead of navigating to
        // its detail.
        vm.sendEvent(BeiMallEvent.OpenProduct(7920))
        assertEquals(7920L, vm.currentState.pendingExchangeProduct?.id)
        // The coupon endpoint answers with an error, and its message reaches the user as a toast.
        vm.sendEvent(BeiMallEvent.ConfirmExchange)
        assertEquals(BeiMallEffect.ShowToast("库存不足"), withTimeout(2_000) { vm.effect.first() })
        // A failed exchange keeps the confirmation open for another try.
        assertEquals(7920L, vm.currentState.pendingExchangeProduct?.id)

        vm.sendEvent(BeiMallEvent.DismissExchange)
        // Category 829's products go through the gold-bead endpoint rather than the coupon one.
        vm.sendEvent(BeiMallEvent.SelectCategory(829))
        vm.sendEvent(BeiMallEvent.OpenProduct(8290))
        vm.sendEvent(BeiMallEvent.ConfirmExchange)
        assertEquals(BeiMallEffect.ShowToast("兑换成功"), withTimeout(2_000) { vm.effect.first() })
        // A successful exchange shows the success toast and closes the confirmation.
        assertNull(vm.currentState.pendingExchangeProduct)
        // There is one call to each endpoint, in order, each with the opened product's id.
        assertEquals(listOf("coupon:7920", "bead:8290"), exchanged)

        // Category 5 is not exchanged directly: opening its product navigates to the detail page
        // and holds nothing.
        vm.sendEvent(BeiMallEvent.SelectCategory(5))
        vm.sendEvent(BeiMallEvent.OpenProduct(50))
        assertEquals(BeiMallEffect.NavigateDetail(50), withTimeout(2_000) { vm.effect.first() })
        assertNull(vm.currentState.pendingExchangeProduct)
    }

    @Test
    fun voucherAmountKeepsDigitsAndTwoDecimals() {
        // Everything but digits and the first dot is dropped, and the fraction is cut to two
        // digits: "1,2..345元" keeps 1, 2, one dot and 34, giving 12.34.
        assertEquals("12.34", VoucherViewModel.sanitizeAmount("1,2..345元"))
        // A single decimal is left as typed, not padded to two.
        assertEquals("0.5", VoucherViewModel.sanitizeAmount("0.5"))
        // Zero milliseconds still gives all three two-digit fields.
        assertEquals("00:00:00", VoucherViewModel.formatCountdown(0L))
    }

    /** Without a payment-scene policy the recharge page offers the two transfers, the legacy minimum (or 100 yuan) and only the shown accounts. */
    @Test
    fun rechargeConfigFallsBackToLegacyMinimumAndShownAccounts() {
        // The second account has isShow false and must be left out of the resolved accounts.
        val accounts = """[{"id": "1", "account": "a@pay", "isShow": true}, {"id": "2", "account": "b@pay", "isShow": false}]"""
        // The scene is not configured and has no methods and no default, so the resolver has to
        // fall back.
        val unresolved = ResolvedPaymentScene(configured = false, scene = null, methods = emptyList(), defaultMethod = null)
        // The lowest value of 50 is read as yuan.
        val config = resolveRechargeConfig(MiniProgramConfigDto(lowest = "50", alipayList = accounts), unresolved, emptyList())
        // Only the first two methods are compared; any methods after them are not checked here.
        assertEquals(listOf(RechargeMethod.ALIPAY_TRANSFER, RechargeMethod.BANK_TRANSFER), config.availableMethods.take(2))
        // 50 yuan is 5000 fen.
        assertEquals(5_000L, config.minimumAmount.fen)
        assertEquals(listOf("a@pay"), config.alipayAccounts.map { it.account })
        // No bank account list was given, so none are offered.
        assertTrue(config.bankAccounts.isEmpty())
        // A lowest value of zero is not taken as a minimum; the 100-yuan fallback of 10000 fen
        // applies.
        assertEquals(10_000L, resolveRechargeConfig(MiniProgramConfigDto(lowest = "0"), unresolved, emptyList()).minimumAmount.fen)
    }
}
