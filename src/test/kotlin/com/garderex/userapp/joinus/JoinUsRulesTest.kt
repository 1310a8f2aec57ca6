/*
 * Unit tests for the join-us view models, plus one end-to-end test against the stub server. The
 * fake repositories answer by method name from the answers map or from fallbacks in joinUs(), and
 * the calls list they log is checked with startsWith to prove a request was or wasn't sent. Each
 * view-model helper takes its verify status or application as a parameter, so one test can build
 * several view models in different states. Effects are pulled one at a time with next(), in the
 * order they were emitted.
 */
package com.garderex.userapp.joinus

import com.garderex.stubserver.StubServer
import com.garderex.stubserver.reviewDaigouApplication
import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.TokenProvider
import com.garderex.userapp.core.network.configureHttpClient
import com.garderex.userapp.core.network.createPlatformHttpClient
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.data.remote.api.JoinUsApiImpl
import com.garderex.userapp.data.remote.api.UploadApi
import com.garderex.userapp.data.repository.JoinUsRepositoryImpl
import com.garderex.userapp.domain.model.DaigouApplication
import com.garderex.userapp.domain.model.DaigouDetail
import com.garderex.userapp.domain.model.Gender
import com.garderex.userapp.domain.model.LiveAnchorApplicationStatus
import com.garderex.userapp.domain.model.MerchantRecord
import com.garderex.userapp.domain.model.PromoterDashboard
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.IdentityVerificationRepository
import com.garderex.userapp.domain.repository.JoinUsRepository
import com.garderex.userapp.domain.repository.LiveRoomRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.feature.joinus.MerchantSettleEffect
import com.garderex.userapp.feature.joinus.MerchantSettleEvent
import com.garderex.userapp.feature.joinus.MerchantSettleViewModel
import com.garderex.userapp.feature.joinus.PurchasingEffect
import com.garderex.userapp.feature.joinus.PurchasingEvent
import com.garderex.userapp.feature.joinus.PurchasingPage
import com.garderex.userapp.feature.joinus.PurchasingViewModel
import com.garderex.userapp.feature.joinus.RecommendPopup
import com.garderex.userapp.feature.joinus.RecommenderEffect
import com.garderex.userapp.feature.joinus.RecommenderEvent
import com.garderex.userapp.feature.joinus.RecommenderViewModel
import com.garderex.userapp.feature.joinus.TalentApplyEffect
import com.garderex.userapp.feature.joinus.TalentApplyEvent
import com.garderex.userapp.feature.joinus.TalentApplyViewModel
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The rules the join-us jobs rest on: the recommender's withdrawal checks, the purchasing page
 * following its application, the merchant and talent forms' locks and checks, and the stub
 * server's promoter wallet and one-pending-application rule.
 */
class JoinUsRulesTest : RulesTest() {
    /** Answers by method name; anything not listed succeeds with Unit. */
    private val answers = mutableMapOf<String, Any>()

    /**
     * Each bad amount fails a different check. None of them reaches promoterWithdraw, and a
     * trimmed valid amount then goes through.
     */
    @Test
    fun aWithdrawalNeedsTwoDecimalsAtMostAndMustFitTheBalanceAndTheMinimum() = runBlocking {
        // The balance of 100.50 and minimum of 10 set the bounds that the amounts below test.
        answers["getPromoterDashboard"] = ApiResult.Success(PromoterDashboard(walletBalance = "100.50", minWithdrawAmount = "10"))
        val viewModel = RecommenderViewModel(joinUs(), fake(SettingsRepository::class.java) { Unit }, users(VerifyStatus.VERIFIED), dispatchers)
        viewModel.sendEvent(RecommenderEvent.OpenPopup(RecommendPopup.WITHDRAW))
        // 12.345 has three decimals, 0 is not above zero, 100.51 is above the balance, and 9.99 is
        // below the minimum.
        for ((amount, message) in listOf(
            "12.345" to "请输入有效的提现金额（最多两位小数）",
            "0" to "提现金额必须大于0",
            "100.51" to "提现金额不能超过可提现余额",
            "9.99" to "提现金额不能小于最低提现金额",
        )) {
            viewModel.sendEvent(RecommenderEvent.WithdrawAmountChanged(amount))
            viewModel.sendEvent(RecommenderEvent.SubmitWithdraw)
            assertEquals(RecommenderEffect.ShowToast(message), viewModel.effect.next())
        }
        // Every rejected amount stopped before the request.
        assertTrue(calls.none { it.startsWith("promoterWithdraw") })

        // The spaces are trimmed, and the amount is sent as the Double 10.0.
        viewModel.sendEvent(RecommenderEvent.WithdrawAmountChanged(" 10 "))
        viewModel.sendEvent(RecommenderEvent.SubmitWithdraw)
        assertEquals(RecommenderEffect.ShowToast("提现申请提交成功"), viewModel.effect.next())
        assertEquals("promoterWithdraw[10.0]", calls.single { it.startsWith("promoterWithdraw") })
        // A successful withdrawal closes the popup.
        assertEquals(RecommendPopup.NONE, viewModel.uiState.value.popup)
        // The dashboard is fetched again for the new balance.
        assertEquals(2, calls.count { it.startsWith("getPromoterDashboard") })

        // A blank code counts as no code, so a toast appears instead of a copy.
        viewModel.sendEvent(RecommenderEvent.CopyInviteCode(" "))
        assertEquals(RecommenderEffect.ShowToast("暂无邀请码"), viewModel.effect.next())
    }

    /**
     * Covers the guard against a double submit while a request is still in flight.
     */
    @Test
    fun aSecondTapWhileAWithdrawalIsPendingSendsNoSecondRequest() = runBlocking {
        answers["getPromoterDashboard"] = ApiResult.Success(PromoterDashboard(walletBalance = "100.50", minWithdrawAmount = "10"))
        // The withdrawal request stays pending.
        answers["promoterWithdraw"] = COROUTINE_SUSPENDED
        val viewModel = RecommenderViewModel(joinUs(), fake(SettingsRepository::class.java) { Unit }, users(VerifyStatus.VERIFIED), dispatchers)
        viewModel.sendEvent(RecommenderEvent.OpenPopup(RecommendPopup.WITHDRAW))
        viewModel.sendEvent(RecommenderEvent.WithdrawAmountChanged("10"))
        // The second submit arrives while the first is still suspended.
        repeat(2) { viewModel.sendEvent(RecommenderEvent.SubmitWithdraw) }
        assertEquals(1, calls.count { it.startsWith("promoterWithdraw") })
    }

    /**
     * Covers the page chosen for each application state, and the edits and submits each state
     * allows.
     */
    @Test
    fun thePurchasingPageFollowsTheApplicationAndOnlyARejectedOneIsSentAgain() = runBlocking {
        // With no record, the apply form shows.
        assertEquals(PurchasingPage.APPLY, purchasing(DaigouApplication()).uiState.value.page)

        // Status 1 is under review, so the review page shows.
        val pending = purchasing(DaigouApplication(hasRecord = true, status = 1, statusName = "审核中"))
        assertEquals(PurchasingPage.REVIEW, pending.uiState.value.page)
        // Neither edit nor submit leaves the review page while the application is pending.
        pending.sendEvent(PurchasingEvent.EditApplication)
        pending.sendEvent(PurchasingEvent.SubmitApplication)
        assertEquals(PurchasingPage.REVIEW, pending.uiState.value.page)

        // Status 2 with auditStatus 0 is a rejection. It shows the review page until the user
        // chooses to edit.
        val rejected = purchasing(DaigouApplication(hasRecord = true, status = 2, auditStatus = 0, applyReason = "旧理由"))
        assertEquals(PurchasingPage.REVIEW, rejected.uiState.value.page)
        rejected.sendEvent(PurchasingEvent.EditApplication)
        assertEquals(PurchasingPage.APPLY, rejected.uiState.value.page)
        // A blank reason is refused before any request is sent.
        rejected.sendEvent(PurchasingEvent.ApplyReasonChanged("  "))
        rejected.sendEvent(PurchasingEvent.SubmitApplication)
        assertEquals(PurchasingEffect.ShowToast("申请理由不能为空"), rejected.effect.next())
        assertTrue(calls.none { it.startsWith("submitDaigouApplication") })
        // 160 characters are cut to the 150-character limit.
        rejected.sendEvent(PurchasingEvent.ApplyReasonChanged("x".repeat(160)))
        assertEquals(150, rejected.uiState.value.applyReason.length)
        // The reason is trimmed before it is submitted, and success returns to the review page.
        rejected.sendEvent(PurchasingEvent.ApplyReasonChanged(" 新理由 "))
        rejected.sendEvent(PurchasingEvent.SubmitApplication)
        assertEquals(PurchasingEffect.ShowToast("申请成功"), rejected.effect.next())
        assertEquals("submitDaigouApplication[新理由]", calls.single { it.startsWith("submitDaigouApplication") })
        assertEquals(PurchasingPage.REVIEW, rejected.uiState.value.page)

        // Only an approved agent's figures are fetched, for the signed-in user.
        answers["getDaigouDetail"] = ApiResult.Success(DaigouDetail(totalCommission = "88.80"))
        // Status 2 with auditStatus 1 is approved, which opens the dashboard.
        val approved = purchasing(DaigouApplication(hasRecord = true, status = 2, auditStatus = 1))
        assertEquals(PurchasingPage.DASHBOARD, approved.uiState.value.page)
        // The 7 is the user id of the session that purchasing() supplies.
        assertEquals("getDaigouDetail[7]", calls.single { it.startsWith("getDaigouDetail") })
        assertEquals("88.80", approved.uiState.value.detail.totalCommission)
    }

    /**
     * Covers the two states in which the merchant form stays locked.
     */
    @Test
    fun theMerchantFormIsLockedWithoutARealNameAndWhileAnApplicationIsPending() = runBlocking {
        // Without real-name verification, submit does nothing. Neither the record nor an apply
        // call is requested.
        val unverified = merchant(VerifyStatus.UNVERIFIED)
        unverified.sendEvent(MerchantSettleEvent.Submit)
        assertFalse(unverified.uiState.value.canEdit)
        assertTrue(calls.none { it.startsWith("getMerchantRecord") || it.startsWith("merchantApply") })

        // merchantStatus 0 on an existing record is a pending application.
        answers["getMerchantRecord"] = ApiResult.Success(MerchantRecord(id = 5, hasRecord = true, merchantStatus = 0))
        val pending = merchant(VerifyStatus.VERIFIED)
        // EditAgain is refused while pending, so the categories are never loaded.
        pending.sendEvent(MerchantSettleEvent.EditAgain)
        assertFalse(pending.uiState.value.canEdit)
        assertTrue(calls.none { it.startsWith("getMerchantCategory") })
    }

    /**
     * Covers the order of the checks on resubmit and the id the application is resent under.
     */
    @Test
    fun aRejectedMerchantApplicationIsSentAgainUnderItsIdAfterTheChecksInOrder() = runBlocking {
        // merchantStatus 2 is the rejected state. merchantType 1 is the enterprise case, which
        // requires a licence code.
        answers["getMerchantRecord"] = ApiResult.Success(
            MerchantRecord(
                id = 5, merchantType = 1, merchantPhone = "13900000009", cardId = "440301199001011234",
                idCardFront = "f.png", idCardBack = "b.png", bankCardNumber = "6225", bankCardBank = "招商银行", bankCode = "308",
                merchantLicenseImg = "l.png", categoryIds = setOf(1L), merchantName = "水贝银楼", merchantStatus = 2,
                approveMsg = "执照编码缺失", hasRecord = true,
            ),
        )
        val viewModel = merchant(VerifyStatus.VERIFIED)
        assertFalse(viewModel.uiState.value.canEdit)
        // Only a rejected record unlocks the form on EditAgain.
        viewModel.sendEvent(MerchantSettleEvent.EditAgain)
        assertTrue(viewModel.uiState.value.canEdit)
        // The verification code is checked first, before the licence code.
        viewModel.sendEvent(MerchantSettleEvent.Submit)
        assertEquals(MerchantSettleEffect.ShowToast("请输入验证码"), viewModel.effect.next())
        viewModel.sendEvent(MerchantSettleEvent.CodeChanged("123456"))
        viewModel.sendEvent(MerchantSettleEvent.Submit)
        // An enterprise also needs its licence code.
        assertEquals(MerchantSettleEffect.ShowToast("请输入营业执照编码"), viewModel.effect.next())
        assertTrue(calls.none { it.startsWith("merchantApply") })

        viewModel.sendEvent(MerchantSettleEvent.LicenseCodeChanged("91440300"))
        viewModel.sendEvent(MerchantSettleEvent.Submit)
        // A successful submit emits a toast and then SubmitSuccess, in that order.
        assertEquals(MerchantSettleEffect.ShowToast("申请提交成功，请耐心等待审核结果"), viewModel.effect.next())
        assertEquals(MerchantSettleEffect.SubmitSuccess, viewModel.effect.next())
        // The request ends with the category ids, the licence code, the licence image and record
        // id 5, so the same record is sent again.
        assertTrue(calls.single { it.startsWith("merchantApply") }.endsWith("[1], 91440300, l.png, 5]"))
        // After submitting, the record reads as pending again and the form relocks.
        assertEquals(0, viewModel.uiState.value.record.merchantStatus)
        assertFalse(viewModel.uiState.value.canEdit)
    }

    @Test
    fun aTalentWithoutARealNameIsSentToVerifyAndOnlyARejectedApplicationOpensAgain() = runBlocking {
        // Submitting while unverified redirects to verification. The anchor status is never
        // fetched.
        val unverified = talent(VerifyStatus.UNVERIFIED, LiveAnchorApplicationStatus(false, -1, "", "", ""))
        unverified.sendEvent(TalentApplyEvent.Submit)
        assertEquals(TalentApplyEffect.RequireRealName, unverified.effect.next())
        assertTrue(calls.none { it.startsWith("getAnchorApplicationStatus") || it.startsWith("submitAnchorApplication") })

        // Status 0 is pending, and EditAgain leaves the form locked.
        val pending = talent(VerifyStatus.VERIFIED, LiveAnchorApplicationStatus(true, 0, "审核中", "", ""))
        pending.sendEvent(TalentApplyEvent.EditAgain)
        assertFalse(pending.uiState.value.canEdit)

        // Status 3 is rejected. The form opens only after EditAgain.
        val rejected = talent(VerifyStatus.VERIFIED, LiveAnchorApplicationStatus(true, 3, "", "资料不清晰", ""))
        assertFalse(rejected.uiState.value.canEdit)
        rejected.sendEvent(TalentApplyEvent.EditAgain)
        assertTrue(rejected.uiState.value.canEdit)
        // This number has 11 digits and is still refused, so the phone check covers more than
        // length.
        rejected.sendEvent(TalentApplyEvent.PhoneChanged("12812345678"))
        rejected.sendEvent(TalentApplyEvent.Submit)
        assertEquals(TalentApplyEffect.Toast("请输入11位手机号码"), rejected.effect.next())
        assertTrue(calls.none { it.startsWith("submitAnchorApplication") })
    }

    /**
     * Covers the stub server's wallet arithmetic and its one-pending-application rule through the
     * real API client.
     */
    @Test
    fun theServerKeepsThePromoterWalletAndOnePendingApplication() = runBlocking {
        // The try/finally stops the server even when an assertion fails.
        StubServer.start()
        try {
            ApiConfig.selectEnvironment(ApiEnvironment.GO_USB)
            // Opens a session for seed user 1. The token provider below hands its token to every
            // request.
            val token = StubServer.state.openSession(StubServer.state.user(1)!!).token
            val http = configureHttpClient(
                createPlatformHttpClient(),
                tokenProvider = object : TokenProvider { override fun accessToken(): String? = token },
                appApiVersion = "test",
            )
            // Only the upload API is faked. The join-us calls go over HTTP to the stub server.
            val repository = JoinUsRepositoryImpl(JoinUsApiImpl(http), dispatchers, fake(UploadApi::class.java) { Unit })
            // Seed user 1 earned 100.50 in commissions; the minimum withdrawal is 10.00.
            assertEquals("提现金额不能小于最低提现金额", (repository.promoterWithdraw(5.0) as ApiResult.Error).message)
            // 100.51 is above the seeded balance of 100.50.
            assertEquals("可提现余额不足", (repository.promoterWithdraw(100.51) as ApiResult.Error).message)
            // 100.50 minus 30.00 leaves 70.50.
            assertTrue(repository.promoterWithdraw(30.0) is ApiResult.Success)
            assertEquals("70.50", (repository.getPromoterDashboard() as ApiResult.Success).data.walletBalance)
            val ledger = (repository.getPromoterIncomeDetails(1, 20) as ApiResult.Success).data.list
            // The ledger is newest first. 88.00 plus 12.50 makes 100.50, and the 30.00 withdrawal
            // brings it down to 70.50.
            assertEquals(listOf("-30.00" to "70.50", "12.50" to "100.50", "88.00" to "88.00"), ledger.map { it.amount to it.balance })
            assertEquals("30.00", (repository.getPromoterWithdrawRecords(1, 20) as ApiResult.Success).data.list.single().amount)

            assertTrue(repository.submitDaigouApplication("常帮同事代购") is ApiResult.Success)
            // A second application while the first is pending is refused.
            assertEquals("申请审核中，请勿重复提交", (repository.submitDaigouApplication("再来一次") as ApiResult.Error).message)
            // An agent's detail is refused until the application is approved.
            assertTrue(repository.getDaigouDetail(1) is ApiResult.Error)
            // Rejects user 1's application directly on the server, with a remark.
            assertTrue(reviewDaigouApplication(1, approved = false, remark = "资料不全"))
            val rejected = (repository.getDaigouApplication() as ApiResult.Success).data
            assertTrue(rejected.rejected)
            assertEquals("资料不全", rejected.auditRemark)
            // After a rejection, a new application is accepted and goes back to status 1.
            assertTrue(repository.submitDaigouApplication("补充了资料") is ApiResult.Success)
            assertEquals(1, (repository.getDaigouApplication() as ApiResult.Success).data.status)
        } finally {
            StubServer.stop()
        }
    }

    /**
     * Sets the application answer before the view model is built, so its first load sees it. The
     * session flow supplies the user id 7.
     */
    private fun purchasing(application: DaigouApplication): PurchasingViewModel {
        answers["getDaigouApplication"] = ApiResult.Success(application)
        return PurchasingViewModel(
            joinUs(),
            fake(AuthRepository::class.java) { name -> if (name == "observeSession") flowOf(Session("t", 7, "张三", "13800000001")) else Unit },
            dispatchers,
        )
    }

    /**
     * The auth fake answers every call with Success(Unit).
     */
    private fun merchant(verify: VerifyStatus) = MerchantSettleViewModel(
        joinUs(), users(verify), fake(AuthRepository::class.java) { ApiResult.Success(Unit) }, ImagePicker(), dispatchers,
    )

    /**
     * Only getAnchorApplicationStatus returns the given status. Every other live-room call
     * succeeds with Unit.
     */
    private fun talent(verify: VerifyStatus, status: LiveAnchorApplicationStatus) = TalentApplyViewModel(
        fake(LiveRoomRepository::class.java) { name -> if (name == "getAnchorApplicationStatus") ApiResult.Success(status) else ApiResult.Success(Unit) },
        users(verify),
        fake(IdentityVerificationRepository::class.java) { ApiResult.Success(Unit) },
        ImagePicker(),
        dispatchers,
    )

    /**
     * Answers in the map take precedence over the fallbacks. JUnit makes a new test instance per
     * test, so answers start empty each time.
     */
    private fun joinUs(): JoinUsRepository = fake(JoinUsRepository::class.java) { name ->
        answers[name] ?: when (name) {
            "getPromoterDashboard" -> ApiResult.Success(PromoterDashboard())
            "getMerchantRecord" -> ApiResult.Success(MerchantRecord())
            "getMerchantCategory" -> ApiResult.Success(emptyList<Any>())
            else -> ApiResult.Success(Unit)
        }
    }

    /**
     * Every user call returns the same user, with only the verify status changed.
     */
    private fun users(verify: VerifyStatus): UserRepository = fake(UserRepository::class.java) {
        ApiResult.Success(User(1, "张三", null, Gender.UNKNOWN, "13800000001", 1, 0, 0, verify, realName = "张三"))
    }
}
