/*
 * Drives MembershipViewModel through its events against fake repositories, each a lambda that
 * answers a call by method name and returns null for any name it does not handle. model() wires
 * every dependency, records the view model's effects, lets the fakes log method names into calls
 * and sends Load before returning, so each test starts from a loaded state. pay() opens and
 * confirms the payment sheet, then runs the test scheduler until idle so that the Alipay result
 * polling finishes. Tests then compare currentState, the newest effect or how often a call was
 * made.
 */
package com.garderex.userapp.membership

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.domain.model.Gender
import com.garderex.userapp.domain.model.Membership
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentScene
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.PaymentScenePolicy
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.model.VipLevelBenefit
import com.garderex.userapp.domain.repository.SvipPurchaseOrder
import com.garderex.userapp.domain.usecase.FetchSvipStatusUseCase
import com.garderex.userapp.feature.membership.MembershipEffect
import com.garderex.userapp.feature.membership.MembershipEvent
import com.garderex.userapp.feature.membership.MembershipPaymentMethod
import com.garderex.userapp.feature.membership.MembershipViewModel
import com.garderex.userapp.feature.membership.membershipPolicy
import com.garderex.userapp.feature.membership.vipLevelBenefitGroups
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the membership view model: price, payment methods, the Alipay confirmation, validity and the level table. */
@OptIn(ExperimentalCoroutinesApi::class)
class MembershipRulesTest : RulesTest() {
    /**
     * Gives the base class's unexpected hook a function that yields a 500 error result whatever
     * name it is passed.
     */
    override val unexpected: (String) -> Any = { ApiResult.Error(500, "不可用") }

    /**
     * Shared by every view model built in one test, in emission order, so effects.last() is the
     * newest effect from whichever model acted last.
     */
    private val effects = mutableListOf<MembershipEffect>()

    /**
     * Level n gets "n*100" and "n.00", so level(3) gives "300" and "3.00"; the discount is fixed
     * at "9.5", so a copy with another discount shows which duplicate is kept.
     */
    private fun level(n: Int) = VipLevelBenefit(n, null, "${n * 100}", "$n.00", "0.50", "9.5")

    /**
     * Each code becomes a policy named after itself, and only the first gets true as its third
     * argument.
     */
    private fun svipScene(vararg codes: PaymentMethodCode) =
        PaymentScene(PaymentSceneKey.SVIP_RECHARGE, "SVIP", codes.mapIndexed { i, code -> membershipPolicy(code, code.name, i == 0) })

    /**
     * paidOnQuery defaults to Int.MAX_VALUE, so by default the shop never reports the order paid.
     */
    private fun model(
        now: Long = 1_000_000L,
        profile: User = User(1, "张三", null, Gender.MALE, null, 1, 120, 500, VerifyStatus.VERIFIED),
        remote: Membership = Membership(false, null, emptyList()),
        price: String = "298",
        scenes: List<PaymentScene> = listOf(svipScene(PaymentMethodCode.ALIPAY_DIRECT)),
        levels: List<VipLevelBenefit> = (1..5).map(::level),
        alipay: AlipayResult = AlipayResult.Success,
        paidOnQuery: Int = Int.MAX_VALUE,
    ): MembershipViewModel {
        // Starts empty and takes the remote membership only once fetchMembership is called, which
        // observers then see through observeMembership.
        val membership = MutableStateFlow<Membership?>(null)
        // Counts result queries for this model alone: with paidOnQuery = 2 the first query answers
        // false and the second true.
        var queries = 0
        val vm = MembershipViewModel(
            fetchSvipStatusUseCase = FetchSvipStatusUseCase(repository { name, _ ->
                when (name) {
                    "observeMembership" -> membership
                    "fetchMembership" -> ApiResult.Success(remote).also { membership.value = remote }
                    else -> null
                }
            }),
            userRepository = repository { name, _ -> if (name == "getProfile") ApiResult.Success(profile).also { calls += name } else null },
            now = { now },
            svipPurchaseRepository = repository { name, args ->
                calls += name
                // createAlipayOrder echoes its first argument both into the order string and as
                // the order's amount.
                when (name) {
                    "getPrice" -> ApiResult.Success(price)
                    "createAlipayOrder" -> ApiResult.Success(SvipPurchaseOrder("SV1", "app_id=stub&total_amount=${args[0]}", args[0] as String))
                    "queryAlipayResult" -> ApiResult.Success(++queries >= paidOnQuery)
                    else -> null
                }
            },
            alipayPayment = object : AlipayPayment() {
                // Returns the chosen result at once; no payment app is involved.
                override suspend fun pay(orderInfo: String): AlipayResult = alipay
            },
            paymentSceneRepository = repository { name, _ ->
                if (name == "getPolicy") ApiResult.Success(PaymentScenePolicy(true, 1, scenes)) else null
            },
            vipLevelRepository = repository { name, _ -> if (name == "getAllBenefits") ApiResult.Success(levels) else null },
            lifecycleState = MutableStateFlow(AppLifecycleState.BACKGROUND),
        )
        // The unconfined collector subscribes before Load is sent, so effects emitted while
        // loading are captured too.
        CoroutineScope(Dispatchers.Unconfined).launch { vm.effect.collect { effects += it } }
        vm.sendEvent(MembershipEvent.Load)
        return vm
    }

    private fun pay(vm: MembershipViewModel) {
        vm.sendEvent(MembershipEvent.OpenPayment)
        vm.sendEvent(MembershipEvent.ConfirmPayment)
        // Runs the delayed result queries to the end before the test reads the outcome.
        unconfined.scheduler.advanceUntilIdle()
    }

    @Test
    fun theShopPriceIsShownWithoutItsSignAndAnUnusablePriceKeepsTheLastOne() {
        // Surrounding spaces, the ¥ sign and a .00 tail are dropped, while 29.9 keeps its
        // fraction.
        assertEquals("298", model(price = " ¥298.00 ").currentState.purchasePrice)
        assertEquals("29.9", model(price = "29.9").currentState.purchasePrice)
        // Zero is no usable price, so the state keeps the 199 it held before the price loaded.
        assertEquals("199", model(price = "0").currentState.purchasePrice)
    }

    @Test
    fun onlyTheSvipSceneMethodsAreOfferedAndWithoutThemNothingIsOrdered() {
        // Balance is no SVIP method even where the scene lists it.
        val vm = model(scenes = listOf(svipScene(PaymentMethodCode.BALANCE, PaymentMethodCode.ALIPAY_DIRECT)))
        // BALANCE is filtered out, which leaves Alipay as the only method.
        assertEquals(listOf(MembershipPaymentMethod.ALIPAY), vm.currentState.paymentMethods)
        vm.sendEvent(MembershipEvent.SelectPaymentMethod(MembershipPaymentMethod.YIKE_WECHAT))
        // Selecting a method that is not offered leaves the selection unchanged.
        assertEquals(MembershipPaymentMethod.ALIPAY, vm.currentState.paymentMethod)

        // Alipay is listed only under MALL, so no SVIP method exists at all.
        val none = model(scenes = listOf(PaymentScene(PaymentSceneKey.MALL, "商城", listOf(membershipPolicy(PaymentMethodCode.ALIPAY_DIRECT, "支付宝", true)))))
        none.sendEvent(MembershipEvent.OpenPayment)
        assertFalse(none.currentState.showPaymentSheet)
        // Opening the sheet with no method shows an error and keeps the sheet closed.
        assertEquals(MembershipEffect.ShowError("当前暂无可用支付方式"), effects.last())
        none.sendEvent(MembershipEvent.ConfirmPayment)
        // Confirming anyway is refused before any order is created.
        assertEquals(MembershipEffect.ShowError("支付能力暂不可用，请稍后重试"), effects.last())
        assertFalse("createAlipayOrder" in calls)
    }

    @Test
    fun anAlipayPurchaseCountsOnlyOnceTheShopReportsItPaid() {
        // Alipay's own success is not enough: three unpaid answers leave the purchase unconfirmed.
        val unpaid = model()
        pay(unpaid)
        // Polling stops after three unpaid answers.
        assertEquals(3, calls.count { it == "queryAlipayResult" })
        assertEquals(MembershipEffect.ShowError("支付结果尚未确认，请稍后刷新会员状态"), effects.last())
        assertFalse(unpaid.currentState.isPaying)
        // The sheet stays open so the user can try again.
        assertTrue(unpaid.currentState.showPaymentSheet)

        calls.clear()
        val paid = model(paidOnQuery = 2)
        pay(paid)
        // The second query reports paid, so polling stops there.
        assertEquals(2, calls.count { it == "queryAlipayResult" })
        assertEquals(MembershipEffect.ShowMessage("支付成功，正在刷新会员状态"), effects.last())
        assertFalse(paid.currentState.showPaymentSheet)
        // The membership is fetched again after the payment.
        assertEquals(2, calls.count { it == "getProfile" })
    }

    @Test
    fun aCancelledAlipayPaymentAsksTheShopNothing() {
        val vm = model(alipay = AlipayResult.Cancelled)
        pay(vm)
        assertEquals(MembershipEffect.ShowMessage("已取消支付"), effects.last())
        // A cancelled payment ends without polling the shop.
        assertFalse("queryAlipayResult" in calls)
        assertFalse(vm.currentState.isPaying)
    }

    @Test
    fun aMembershipCountsOnlyBeforeItsExpiryUnlessTheProfileSaysSvip() {
        val remote = Membership(true, 2_000_000L, emptyList())
        // 1_000_000 lies before the expiry 2_000_000, so the membership is active.
        assertTrue(model(now = 1_000_000L, remote = remote).currentState.isActive)
        // 3_000_000 lies past the expiry.
        assertFalse(model(now = 3_000_000L, remote = remote).currentState.isActive)
        val svip = User(1, "张三", null, Gender.MALE, null, 1, 120, 500, VerifyStatus.VERIFIED, isSvip = true)
        // The profile's SVIP flag keeps it active even past the expiry.
        assertTrue(model(now = 3_000_000L, remote = remote, profile = svip).currentState.isActive)
    }

    @Test
    fun theLevelTableNeedsLevelsFromOneWithoutGaps() {
        val gap = model(levels = listOf(level(1), level(2), level(4)))
        // Levels 1, 2 and 4 leave out 3, so the whole table is dropped and an error is set.
        assertTrue(gap.currentState.vipLevelBenefits.isEmpty())
        assertEquals("等级权益数据不完整，请重试", gap.currentState.vipLevelBenefitsError)
        // Unordered and repeated levels are sorted, the first of each kept.
        val mixed = model(levels = listOf(level(2), level(1), level(1).copy(discount = "8.0"), level(0)))
        // Level 0 is discarded and the second level 1 is dropped.
        assertEquals(listOf(1, 2), mixed.currentState.vipLevelBenefits.map { it.level })
        // The first level 1 kept its 9.5 discount, not the copy's 8.0.
        assertEquals("9.5", mixed.currentState.vipLevelBenefits[0].discount)
        // Twelve levels make five groups, the last taking the rest.
        assertEquals(listOf(2, 2, 2, 2, 4), vipLevelBenefitGroups((1..12).map(::level)).map { it.size })
        // Three levels fit in a single group.
        assertEquals(listOf(3), vipLevelBenefitGroups((1..3).map(::level)).map { it.size })
    }
}
