/*
 * Runs the cash withdraw, recharge, auto sell and metal sale view models against fake
 * repositories. Each fake is a lambda keyed on the called method's name that records the arguments
 * to be checked. Events are sent in the order a user would send them, and the expected effect is
 * read with effect.next() right after the event that should cause it. Recorded arguments are
 * checked last, so a check that stops a flow early shows up as an empty record. The shared users
 * and settings fakes give a verified profile and any requested agreement, and materialOperations
 * builds the sale view model over a fixed 20 g gold balance at a price that can change between
 * events.
 */
package com.garderex.userapp.wallet

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.dto.MiniProgramConfigDto
import com.garderex.userapp.domain.model.Agreement
import com.garderex.userapp.domain.model.AutomatedBalance
import com.garderex.userapp.domain.model.AutomatedOrder
import com.garderex.userapp.domain.model.Gender
import com.garderex.userapp.domain.model.GoldPrice
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.RechargeAccount
import com.garderex.userapp.domain.model.RechargeConfig
import com.garderex.userapp.domain.model.RechargeMethod
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.UserAccount
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.model.WalletBalance
import com.garderex.userapp.domain.model.WithdrawalConfig
import com.garderex.userapp.domain.repository.AutomatedRepository
import com.garderex.userapp.domain.repository.CouponRepository
import com.garderex.userapp.domain.repository.ESignRepository
import com.garderex.userapp.domain.repository.GoldPriceRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.repository.WithdrawRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import com.garderex.userapp.feature.autosell.AutoSellEffect
import com.garderex.userapp.feature.autosell.AutoSellEvent
import com.garderex.userapp.feature.autosell.AutoSellViewModel
import com.garderex.userapp.feature.wallet.MaterialOperationsEffect
import com.garderex.userapp.feature.wallet.MaterialOperationsEvent
import com.garderex.userapp.feature.wallet.MaterialOperationsViewModel
import com.garderex.userapp.feature.wallet.RechargeEffect
import com.garderex.userapp.feature.wallet.RechargeEvent
import com.garderex.userapp.feature.wallet.RechargeViewModel
import com.garderex.userapp.feature.wallet.SellWeightIssue
import com.garderex.userapp.feature.wallet.WalletEffect
import com.garderex.userapp.feature.wallet.WalletEvent
import com.garderex.userapp.feature.wallet.WalletViewModel
import com.garderex.userapp.feature.wallet.evaluateSellWeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the cash withdraw, the balance recharge and auto sell: what is checked, in which order, and what is sent. */
class WalletRulesTest : RulesTest() {
    /**
     * This profile's real-name status is VERIFIED; the unverified case copies it with PENDING.
     */
    private val verifiedUser = User(
        id = 1, nickname = "张三", avatarUrl = null, gender = Gender.UNKNOWN, phone = "13800000001",
        level = 1, growthValue = 0, nextLevelThreshold = 100, realNameStatus = VerifyStatus.VERIFIED,
    )
    /**
     * Only getProfile is answered, with the verified user.
     */
    private val users = repository<UserRepository> { name, _ -> if (name == "getProfile") ApiResult.Success(verifiedUser) else null }
    /**
     * Any agreement key asked for comes back as an Agreement built from that key, so the pages'
     * agreement loads succeed.
     */
    private val settings = repository<SettingsRepository> { name, args ->
        if (name == "getAgreement") ApiResult.Success(Agreement(args[0] as String, args[0] as String, "协议正文")) else null
    }

    @Test
    fun cashWithdrawIsCheckedStepByStepAndSendsTheAmountLessTheFee() = runBlocking {
        // Holds the recorded withdraw arguments, with the last argument dropped before recording.
        val sent = mutableListOf<List<Any?>>()
        // The default account has a province and a city but no branch, which the withdraw check
        // rejects.
        val branchless = UserAccount(1, "bank", "张三", "6222021234567890", "中国工商银行", isDefault = true, bankProvince = "广东省", bankCity = "深圳市")
        // This second, non-default account does carry a branch.
        val complete = branchless.copy(id = 2, isDefault = false, bankBranch = "南山支行")
        // The balance is 100.00 yuan and the fee rate is 200 basis points, that is 2%.
        val wallet = repository<WalletRepository> { name, args ->
            when (name) {
                "getBalance" -> ApiResult.Success(WalletBalance(Money.ofYuan("100.00"), emptyMap()))
                "getAccounts" -> ApiResult.Success(listOf(branchless, complete))
                "getWithdrawalConfig" -> ApiResult.Success(WithdrawalConfig(feeRateBps = 200))
                "withdraw" -> { sent += args.dropLast(1); ApiResult.Success(Unit) }
                else -> null
            }
        }
        // No scene coupons are offered, so nothing is taken off the amount.
        val coupons = repository<CouponRepository> { name, _ -> if (name == "getSceneCoupons") ApiResult.Success(emptyList<Any>()) else null }
        val vm = WalletViewModel(wallet, users, settings, coupons)
        // Loading selects the default account, the one without a branch.
        vm.sendEvent(WalletEvent.LoadWithdrawPage)
        // The default account lacks its branch.
        vm.sendEvent(WalletEvent.Withdraw)
        assertEquals(WalletEffect.ShowError("请补充开户网点或更换账户"), vm.effect.next())
        vm.sendEvent(WalletEvent.SelectAccount(complete))
        // The amount checks run in this order: empty, a lone dot that parses to nothing, zero, and
        // one fen over the 100.00 balance.
        for ((amount, message) in listOf("" to "请输入提现金额", "." to "请输入有效的提现金额", "0" to "提现金额必须大于 0", "100.01" to "提现金额不能超过可用余额")) {
            vm.sendEvent(WalletEvent.AmountChanged(amount))
            vm.sendEvent(WalletEvent.Withdraw)
            assertEquals(WalletEffect.ShowError(message), vm.effect.next())
        }
        // The whole balance is allowed, so the next check reached is the agreement.
        vm.sendEvent(WalletEvent.AmountChanged("100"))
        vm.sendEvent(WalletEvent.Withdraw)
        assertEquals(WalletEffect.ShowError("请先阅读并同意协议"), vm.effect.next())
        vm.sendEvent(WalletEvent.ToggleAgreement)
        // With everything valid, Withdraw only opens the confirmation.
        vm.sendEvent(WalletEvent.Withdraw)
        // Only the confirmation sends the request: 100.00 less the 2% fee is 98.00.
        assertTrue(vm.uiState.value.showConfirmation)
        assertTrue(sent.isEmpty())
        vm.sendEvent(WalletEvent.ConfirmWithdraw)
        assertEquals(WalletEffect.WithdrawSuccess, vm.effect.next())
        // 100.00 yuan is 10000 fen, and a 2% fee is 200 fen, so 9800 fen goes out; it is followed
        // by 10000 again, the chosen complete account and null.
        assertEquals(listOf(10_000L, 9_800L, 10_000L, complete, null), sent.single())
    }

    @Test
    fun aUnverifiedUserIsSentToVerificationBeforeWithdrawing() = runBlocking {
        // A PENDING status counts as not verified.
        val unverified = repository<UserRepository> { name, _ ->
            if (name == "getProfile") ApiResult.Success(verifiedUser.copy(realNameStatus = VerifyStatus.PENDING)) else null
        }
        // This alipay account has no bank name, and no branch error stops it here.
        val account = UserAccount(2, "alipay", "张三", "zs@example.com", null, isDefault = true)
        val wallet = repository<WalletRepository> { name, _ ->
            when (name) {
                "getBalance" -> ApiResult.Success(WalletBalance(Money.ofYuan("100.00"), emptyMap()))
                "getAccounts" -> ApiResult.Success(listOf(account))
                "getWithdrawalConfig" -> ApiResult.Success(WithdrawalConfig())
                else -> null
            }
        }
        // Built without the settings and coupons fakes.
        val vm = WalletViewModel(wallet, unverified)
        vm.sendEvent(WalletEvent.LoadWithdrawPage)
        vm.sendEvent(WalletEvent.AmountChanged("50"))
        vm.sendEvent(WalletEvent.Withdraw)
        // The agreement was never accepted, yet verification is asked for, so the verification
        // check comes before the agreement check.
        assertEquals(WalletEffect.NavigateToVerify, vm.effect.next())
    }

    /**
     * The withdrawal here is confirmed twice while its request never completes.
     */
    @Test
    fun aSecondConfirmWhileTheWithdrawalIsSentSendsNothing() = runBlocking {
        val sent = mutableListOf<List<Any?>>()
        val account = UserAccount(2, "alipay", "张三", "zs@example.com", null, isDefault = true)
        val wallet = repository<WalletRepository> { name, args ->
            when (name) {
                "getBalance" -> ApiResult.Success(WalletBalance(Money.ofYuan("100.00"), emptyMap()))
                "getAccounts" -> ApiResult.Success(listOf(account))
                "getWithdrawalConfig" -> ApiResult.Success(WithdrawalConfig())
                // The request is still on its way.
                "withdraw" -> { sent += args.dropLast(1); kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED }
                else -> null
            }
        }
        val vm = WalletViewModel(wallet, users, settings)
        vm.sendEvent(WalletEvent.LoadWithdrawPage)
        vm.sendEvent(WalletEvent.AmountChanged("50"))
        vm.sendEvent(WalletEvent.ToggleAgreement)
        vm.sendEvent(WalletEvent.Withdraw)
        assertTrue(vm.uiState.value.showConfirmation)
        // The first confirm starts a request that never finishes.
        vm.sendEvent(WalletEvent.ConfirmWithdraw)
        vm.sendEvent(WalletEvent.ConfirmWithdraw)
        // The second confirm, sent while the first request is pending, adds nothing at the
        // repository.
        assertEquals(1, sent.size)
    }

    @Test
    fun aTransferRechargeNeedsBothAgreementsTheMinimumAndAVoucherBeforeItIsSent() = runBlocking {
        val submitted = mutableListOf<List<Any?>>()
        // This is the only account offered, for the only method, alipay transfer.
        val shopAlipay = RechargeAccount(id = "1", method = RechargeMethod.ALIPAY_TRANSFER, account = "pay@shop.example")
        // The balance is zero and the minimum is 100 yuan.
        val wallet = repository<WalletRepository> { name, args ->
            when (name) {
                "getBalance" -> ApiResult.Success(WalletBalance(Money.ofYuan("0"), emptyMap()))
                "getRechargeConfig" -> ApiResult.Success(
                    RechargeConfig(
                        availableMethods = listOf(RechargeMethod.ALIPAY_TRANSFER), defaultMethod = RechargeMethod.ALIPAY_TRANSFER,
                        alipayAccounts = listOf(shopAlipay), minimumAmount = Money.ofYuan("100"),
                    ),
                )
                "submitRechargeTransfer" -> { submitted += args.dropLast(1); ApiResult.Success(Unit) }
                else -> null
            }
        }
        // The payment projection fails, and the transfer flow goes on without it.
        val yike = repository<YikePaymentRepository> { name, _ -> if (name == "getProjection") ApiResult.Error(500, "off") else null }
        // A fresh ImagePicker has no image picked, so no voucher is ever attached.
        val vm = RechargeViewModel(wallet, users, settings, ImagePicker(), yike)
        vm.sendEvent(RechargeEvent.Load)
        // NextStep moves on to the form with the default alipay transfer.
        vm.sendEvent(RechargeEvent.NextStep)
        // One fen below the minimum, so the minimum check has something to reject.
        vm.sendEvent(RechargeEvent.AmountChanged("99.99"))
        vm.sendEvent(RechargeEvent.OrderNoChanged("2025010122001"))
        vm.sendEvent(RechargeEvent.Submit)
        // The agreements are checked first, even though the amount is also too low.
        assertEquals(RechargeEffect.ShowMessage("请先阅读并同意充值协议和反诈安全协议"), vm.effect.next())
        vm.sendEvent(RechargeEvent.ToggleAgreement)
        vm.sendEvent(RechargeEvent.Submit)
        // The minimum is shown in yuan with two decimals.
        assertEquals(RechargeEffect.ShowMessage("充值金额不能低于100.00元"), vm.effect.next())
        // Exactly the minimum passes.
        vm.sendEvent(RechargeEvent.AmountChanged("100"))
        vm.sendEvent(RechargeEvent.Submit)
        // The voucher is checked last, and none is ever attached here.
        assertEquals(RechargeEffect.ShowMessage("请上传转账凭证"), vm.effect.next())
        assertTrue(submitted.isEmpty())
    }
    @Test
    fun anAutoSellOrderIsOnlyPlacedForAWeightWithinTheChosenMetalsBalance() = runBlocking {
        val created = mutableListOf<List<Any?>>()
        // The gold balance is 2.0 g; the other metals and cash are zero.
        val automated = repository<AutomatedRepository> { name, args ->
            when (name) {
                "getBalance" -> ApiResult.Success(AutomatedBalance(goldWeight = 2.0, ptWeight = 0.0, agWeight = 0.0, cashMoney = 0.0))
                "getOrdersPage" -> ApiResult.Success(PageResult(emptyList<AutomatedOrder>(), 1, 20, false))
                "create" -> { created += args.dropLast(1); ApiResult.Success(Unit) }
                else -> null
            }
        }
        val vm = AutoSellViewModel(automated)
        // The cases in order: a price that is not a number, a zero weight, and 2.5 g against the
        // 2.0 g gold balance.
        for ((price, weight, message) in listOf(Triple("abc", "1", "请填写完整信息"), Triple("500", "0", "出售重量不能为0"), Triple("500", "2.5", "黄金余额不足"))) {
            vm.sendEvent(AutoSellEvent.Submit(price, weight))
            assertEquals(AutoSellEffect.ShowToast(message), vm.effect.next())
        }
        assertTrue(created.isEmpty())
        // Exactly the balance is allowed.
        vm.sendEvent(AutoSellEvent.Submit("500", "2"))
        assertEquals(AutoSellEffect.ShowToast("提交成功"), vm.effect.next())
        // A sell order (deal type 2) of gold (metal type 1), with the strings as typed.
        assertEquals(listOf(2, 1, "500", "2"), created.single())
    }

    @Test
    fun aSaleWeightIsCheckedForPresencePrecisionMinimumThenTheBalance() {
        // The arguments are the typed weight, a 0.01 g minimum, the balance and the price per
        // gram. Zero counts as missing even with four decimals, so presence is checked before
        // precision.
        assertEquals(SellWeightIssue.Missing, evaluateSellWeight("0.0000", 0.01, 20.0, 606.8).issue)
        // Four decimals are rejected as too precise.
        assertEquals(SellWeightIssue.TooPrecise, evaluateSellWeight("1.2345", 0.01, 20.0, 606.8).issue)
        // Three decimals pass the precision check, but 0.005 is below the 0.01 minimum.
        assertEquals(SellWeightIssue.BelowMinimum, evaluateSellWeight("0.005", 0.01, 20.0, 606.8).issue)
        // Before the page has the balance, every weight exceeds it.
        assertEquals(SellWeightIssue.ExceedsBalance, evaluateSellWeight("2", 0.01, 0.0, 606.8).issue)
        // The whole balance may be sold; the estimate needs a price.
        assertNull(evaluateSellWeight("20", 0.01, 20.0, 606.8).issue)
        // 2 g at 606.8 a gram gives an estimate of 1213.6.
        assertEquals(1213.6, evaluateSellWeight("2", 0.01, 20.0, 606.8).estimatedAmount, 1e-9)
        // A zero price gives an estimate of zero rather than an issue.
        assertEquals(0.0, evaluateSellWeight("2", 0.01, 20.0, 0.0).estimatedAmount, 1e-9)
    }

    // Material operations over a 20 g gold balance at the price `price` gives; each sale's arguments land in `sold`.
    private fun materialOperations(sold: MutableList<List<Any?>>, price: () -> GoldPrice): MaterialOperationsViewModel {
        // refresh succeeds. currentPrice returns the lambda's GoldPrice directly, evaluated on
        // every call, so a price swapped between events is seen.
        val prices = repository<GoldPriceRepository> { name, _ -> if (name == "refresh") ApiResult.Success(Unit) else price().takeIf { name == "currentPrice" } }
        // The balance is 1000.00 yuan and 20.000 g of gold; each sale's arguments go to sold.
        val wallet = repository<WalletRepository> { name, args ->
            when (name) {
                "getBalance" -> ApiResult.Success(WalletBalance(Money.ofYuan("1000.00"), emptyMap(), mapOf(MetalType.GOLD to "20.000")))
                "sellMaterial" -> { sold += args.dropLast(1); ApiResult.Success(Unit) }
                else -> null
            }
        }
        // The material inventory is empty, and the config is a default MiniProgramConfigDto.
        val inventory = repository<WithdrawRepository> { name, _ -> if (name == "getMaterialInventory") ApiResult.Success(emptyList<Any>()) else null }
        val config = repository<MiniProgramConfigApi> { name, _ -> if (name == "getConfig") MiniProgramConfigDto() else null }
        // The ESign fake answers nothing.
        return MaterialOperationsViewModel(wallet, users, prices, inventory, config, repository<ESignRepository> { _, _ -> null }, settings)
    }

    @Test
    fun aSaleNeedsALiveRecyclePriceAndSendsTheWeightAtThatPriceWithThePayPassword() = runBlocking {
        // A stale quote is no price to sell at.
        var price = GoldPrice(MetalType.GOLD, Money.ofFen(62030), Money.ofFen(60680), referencePrice = Money.ofFen(62030), serverTimestampMs = 0, isStale = true)
        val sold = mutableListOf<List<Any?>>()
        // The lambda reads the variable, so the non-stale copy made below is what the view model
        // sees next.
        val vm = materialOperations(sold) { price }
        // A stale price stops the sale with a message before the keypad opens.
        vm.sendEvent(MaterialOperationsEvent.RequestSell(1, 2.0))
        assertEquals(MaterialOperationsEffect.Message("当前回收价格不可用，请稍后重试"), vm.effect.next())
        assertFalse(vm.currentState.showSellPassword)
        // At 606.80 a gram, 0.333 g comes to 202.0644 yuan, cut to the fen; the keypad then opens.
        price = price.copy(isStale = false)
        vm.sendEvent(MaterialOperationsEvent.RequestSell(1, 0.333))
        assertTrue(vm.currentState.showSellPassword)
        // The password is sent along with the sale.
        vm.sendEvent(MaterialOperationsEvent.ConfirmSellPassword("123456"))
        assertEquals(MaterialOperationsEffect.Completed("出售成功，余额已更新"), vm.effect.next())
        // The expected amount (a value class) reaches the repository as its fen.
        assertEquals(listOf(MetalType.GOLD, "0.333", 20206L, "123456"), sold.single())
        // The keypad closes after the sale.
        assertFalse(vm.currentState.showSellPassword)
    }

    @Test
    fun aSecondSellConfirmBeforeTheSaleStartsSellsNothingMore() = runBlocking {
        val price = GoldPrice(MetalType.GOLD, Money.ofFen(62030), Money.ofFen(60680), referencePrice = Money.ofFen(62030), serverTimestampMs = 0)
        val sold = mutableListOf<List<Any?>>()
        val vm = materialOperations(sold) { price }
        // The price is not stale, so the request opens the keypad straight away.
        vm.sendEvent(MaterialOperationsEvent.RequestSell(1, 2.0))
        assertTrue(vm.currentState.showSellPassword)
        // Both confirms come while the main thread is busy, so the sale's coroutine starts only after the second.
        withContext(Dispatchers.Main) {
            vm.sendEvent(MaterialOperationsEvent.ConfirmSellPassword("123456"))
            vm.sendEvent(MaterialOperationsEvent.ConfirmSellPassword("123456"))
        }
        // Only one completion follows the two confirms.
        assertEquals(MaterialOperationsEffect.Completed("出售成功，余额已更新"), vm.effect.next())
        // The weight 2.0 goes out as "2"; 2 g at 606.80 is 1213.60 yuan, which is 121360 fen.
        assertEquals(listOf(MetalType.GOLD, "2", 121360L, "123456"), sold.single())
    }
}
