/*
 * Drives GroupBuyV1ViewModel through its pages against fakes, then checks its state, its effects
 * and the repository calls it made. viewModel() records each group-buy repository call except
 * activityRules into requests and answers it through the answer lambda each test sets. session,
 * realName and answer are mutable fields, so a test can change the login, the verification status
 * or a server reply between two events. Intents are kept by a GroupBuyIntentStore over a
 * map-backed storage fake. Effects are read one at a time with nextEffect, which throws if none
 * arrives within two seconds.
 */
package com.garderex.userapp.groupbuy

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.domain.model.Gender
import com.garderex.userapp.domain.model.GroupBuyV1Activity
import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.domain.model.GroupBuyV1Page
import com.garderex.userapp.domain.model.GroupBuyV1Payment
import com.garderex.userapp.domain.model.GroupBuyV1Price
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.model.WalletBalance
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.ESignRepository
import com.garderex.userapp.domain.repository.GroupBuyV1Repository
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import com.garderex.userapp.feature.groupbuy.GROUP_BUY_EXIT_PHRASE
import com.garderex.userapp.feature.groupbuy.GroupBuyIntentStore
import com.garderex.userapp.feature.groupbuy.GroupBuyV1Effect
import com.garderex.userapp.feature.groupbuy.GroupBuyV1Event
import com.garderex.userapp.feature.groupbuy.GroupBuyV1ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the newer group-buy flow's view model: joining, paging, paying, exiting and going back. */
class GroupBuyV1RulesTest : RulesTest() {
    /**
     * Its limit of 2 is the cap the join test runs into when it raises the quantity.
     */
    private val activity = GroupBuyV1Activity(
        id = 501, name = "足金古法手镯 团购", productName = "足金古法手镯", image = "", weight = "20", price = "560.00",
        deposit = "500.00", people = 0, target = 3, limit = 2, endTime = "", eligibility = "ALL", registeredFrom = "",
        registeredTo = "", canJoin = true, status = "ACTIVE",
    )

    /**
     * By default the order is waiting for its deposit: 20 g at 560.00 is 11200.00, and taking off
     * the 500.00 deposit leaves 10700.00 due. Its actions allow paying the deposit or exiting.
     */
    private fun order(no: String = "GB1", status: String = "DEPOSIT_PENDING", actions: List<String> = listOf("DEPOSIT_PAY", "EXIT")) =
        GroupBuyV1Order(
            no = no, title = "足金古法手镯 团购", image = "", status = status, statusName = "", quantity = 1, weight = "20",
            totalWeight = "20", amount = "11200.00", deposit = "500.00", finalDue = "10700.00", deadline = "", version = 1,
            actions = actions, deliveryType = null, receiver = "", address = "", pickupDate = "", pickupCode = "",
            tracking = "", pendingPayment = "",
        )

    private fun user(status: VerifyStatus) =
        User(1, "张三", null, Gender.MALE, "13800000001", 1, 0, 0, status)

    /**
     * The name of each recorded call and its arguments, without the last one.
     */
    private val requests = mutableListOf<Pair<String, List<Any?>>>()
    /**
     * Signed in by default. The auth fake hands this same flow to the view model, so setting it to
     * null logs the user out mid-test.
     */
    private val session = MutableStateFlow<Session?>(Session("t", 1, "张三", "13800000001"))
    /**
     * Read at every getProfile call, so changing it between events changes the next profile
     * returned.
     */
    private var realName = VerifyStatus.VERIFIED
    /**
     * Answers null to everything until a test sets it.
     */
    private var answer: (String, List<Any?>) -> Any? = { _, _ -> null }

    private fun viewModel(): GroupBuyV1ViewModel {
        // A new map for each view model, so no stored intent is carried over from another one.
        val stored = mutableMapOf<String, String>()
        val storage = repository<KeyValueStorage> { name, args ->
            when (name) {
                "getString" -> stored[args[0]] ?: Unit
                "putString" -> { stored[args[0] as String] = args[1] as String; Unit }
                "remove" -> { stored.remove(args[0]); Unit }
                else -> null
            }
        }.let { raw ->
            // getString answers Unit for a missing key through the proxy; turn that back into null.
            object : KeyValueStorage by raw {
                override fun getString(key: String): String? = stored[key]
            }
        }
        val repository = repository<GroupBuyV1Repository> { name, args ->
            // The activity page also loads the rules text.
            if (name == "activityRules") return@repository ApiResult.Success("")
            // The last argument is dropped both here and for answer, so tests match and compare
            // only the arguments before it.
            requests += name to args.dropLast(1)
            answer(name, args.dropLast(1))
        }
        return GroupBuyV1ViewModel(
            repository = repository,
            authRepository = repository<AuthRepository> { name, _ -> if (name == "observeSession") session else null },
            paymentRepository = repository<YikePaymentRepository> { _, _ -> null },
            paymentSceneRepository = repository<PaymentSceneRepository> { _, _ -> null },
            walletRepository = repository<WalletRepository> { name, _ -> if (name == "getBalance") ApiResult.Success(WalletBalance(Money.ofFen(100_000), emptyMap())) else null },
            userRepository = repository<UserRepository> { name, _ -> if (name == "getProfile") ApiResult.Success(user(realName)) else null },
            settingsRepository = repository<SettingsRepository> { _, _ -> null },
            userCenterMiniProgramRepository = repository<MiniProgramConfigApi> { _, _ -> null },
            eSignRepository = repository<ESignRepository> { _, _ -> null },
            intentStore = GroupBuyIntentStore(storage),
        )
    }

    /**
     * Waits for the next effect; if none arrives within 2,000 ms, withTimeout throws and the test
     * fails.
     */
    private fun GroupBuyV1ViewModel.nextEffect(): GroupBuyV1Effect = runBlocking { withTimeout(2_000) { effect.first() } }

    @Test
    fun joiningAsksForLoginThenRealNameAndKeepsTheQuantityWithinTheLimit() {
        // Only the activity itself is answered, so the test can show that join is never called.
        answer = { name, _ -> if (name == "activity") ApiResult.Success(activity) else null }
        val vm = viewModel()
        vm.sendEvent(GroupBuyV1Event.Open(activityId = 501, orderNo = null, showOrders = false))
        assertEquals("activity", vm.currentState.page)

        // Logged out, PrepareJoin asks for a login first.
        session.value = null
        vm.sendEvent(GroupBuyV1Event.PrepareJoin)
        assertEquals(GroupBuyV1Effect.Login, vm.nextEffect())

        session.value = Session("t", 1, "张三", "13800000001")
        // Signed in but not yet verified, the view model opens the identity prompt instead.
        realName = VerifyStatus.PENDING
        vm.sendEvent(GroupBuyV1Event.PrepareJoin)
        assertTrue(vm.currentState.showIdentityPrompt)
        // Choosing to go on closes the prompt and sends the user to identity verification.
        vm.sendEvent(GroupBuyV1Event.IdentityPrompt(navigate = true))
        assertEquals(GroupBuyV1Effect.IdentityVerification, vm.nextEffect())
        assertFalse(vm.currentState.showIdentityPrompt)

        realName = VerifyStatus.VERIFIED
        vm.sendEvent(GroupBuyV1Event.PrepareJoin)
        assertEquals(GroupBuyV1Effect.ShowQuantity, vm.nextEffect())
        // Three steps up from 1 stop at the limit of 2, and a quantity of 0 is raised back to 1.
        repeat(3) { vm.sendEvent(GroupBuyV1Event.Quantity(vm.currentState.quantity + 1)) }
        assertEquals(2, vm.currentState.quantity)
        vm.sendEvent(GroupBuyV1Event.Quantity(0))
        assertEquals(1, vm.currentState.quantity)
        // Preparing a join never calls join; only the activity load reached the repository.
        assertEquals(listOf("activity"), requests.map { it.first })
    }

    @Test
    fun aFailedJoinIsRetriedWithTheSameRequestIdAndASuccessfulOneShowsTheOrder() {
        // The first join fails and a later one succeeds, so the test can compare the two requests.
        var fail = true
        answer = { name, _ ->
            when (name) {
                "activity" -> ApiResult.Success(activity)
                "join" -> if (fail) ApiResult.Error(500, "网络繁忙") else ApiResult.Success(order())
                else -> null
            }
        }
        val vm = viewModel()
        vm.sendEvent(GroupBuyV1Event.Open(activityId = 501, orderNo = null, showOrders = false))
        vm.sendEvent(GroupBuyV1Event.Quantity(2))
        vm.sendEvent(GroupBuyV1Event.Join)
        // The failure is shown as a message, and the page stays on the activity.
        assertEquals(GroupBuyV1Effect.Message("网络繁忙"), vm.nextEffect())
        assertEquals("activity", vm.currentState.page)
        fail = false
        vm.sendEvent(GroupBuyV1Event.Join)
        vm.nextEffect()
        val joins = requests.filter { it.first == "join" }.map { it.second }
        // A join carries the activity id as a Long and the quantity, followed by the request id.
        assertEquals(listOf<Any>(501L, 2), joins[0].take(2))
        // The retry repeats every argument, the request id included.
        assertEquals(joins[0], joins[1])
        assertEquals("order", vm.currentState.page)
        assertEquals("GB1", vm.currentState.order?.no)
        // A new join of the same activity after a success gets a new id.
        vm.sendEvent(GroupBuyV1Event.Back)
        vm.sendEvent(GroupBuyV1Event.Join)
        vm.nextEffect()
        // After Back and a new Join, the third argument, the request id, is different.
        assertTrue(requests.filter { it.first == "join" }[2].second[2] != joins[0][2])
    }

    @Test
    fun loadingMoreAppendsWithoutRepeatsAndStopsAtTheTotal() {
        // Page 1 holds orders 1 to 20 and page 2 holds 18 to 25, so three orders appear on both
        // pages, out of a total of 25.
        val first = (1..20).map { order(no = "GB$it") }
        val second = (18..25).map { order(no = "GB$it") }
        answer = { name, args ->
            if (name == "orders") ApiResult.Success(GroupBuyV1Page(if (args[0] == 1) first else second, 25)) else null
        }
        val vm = viewModel()
        vm.sendEvent(GroupBuyV1Event.Open(activityId = null, orderNo = null, showOrders = true))
        // Twenty loaded out of 25 leaves more to load.
        assertEquals(20, vm.currentState.orders.size)
        assertTrue(vm.currentState.hasMore)
        vm.sendEvent(GroupBuyV1Event.More)
        // The repeated 18 to 20 are kept once, giving exactly 1 to 25 in order.
        assertEquals((1..25).map { "GB$it" }, vm.currentState.orders.map { it.no })
        assertFalse(vm.currentState.hasMore)
        assertEquals(2, vm.currentState.listPage)
        vm.sendEvent(GroupBuyV1Event.More)
        // Once all 25 are loaded, another More makes no request; only pages 1 and 2 were asked
        // for.
        assertEquals(listOf(1, 2), requests.filter { it.first == "orders" }.map { it.second[0] })
    }

    @Test
    fun theOrderListNeedsASession() {
        session.value = null
        val vm = viewModel()
        vm.sendEvent(GroupBuyV1Event.Open(activityId = null, orderNo = null, showOrders = true))
        assertEquals(GroupBuyV1Effect.Login, vm.nextEffect())
        // Without a session the list asks for a login, sends no request and is not left loading.
        assertTrue(requests.isEmpty())
        assertFalse(vm.currentState.listLoading)
    }

    @Test
    fun payingNeedsTheAgreementsTheBalanceAsksForThePasswordAndAnAppPaymentStaysPendingUntilPaid() {
        // The order and the payment read this flag, so setting it turns the pending payment into a
        // paid one.
        var paid = false
        answer = { name, _ ->
            when (name) {
                "order" -> ApiResult.Success(if (paid) order(status = "GROUPING", actions = listOf("EXIT")) else order())
                "preview" -> ApiResult.Success(GroupBuyV1Price("500.00", "0.00", "0.00", "500.00"))
                "pay" -> ApiResult.Success(GroupBuyV1Payment("GP1", "PENDING", "ALIPAY_DIRECT", "out_trade_no=1", "", ""))
                "payment" -> ApiResult.Success(GroupBuyV1Payment("GP1", if (paid) "PAID" else "PENDING", "ALIPAY_DIRECT", "", "", ""))
                else -> null
            }
        }
        val vm = viewModel()
        vm.sendEvent(GroupBuyV1Event.Open(activityId = null, orderNo = "GB1", showOrders = false))
        vm.sendEvent(GroupBuyV1Event.Checkout)
        assertEquals("checkout", vm.currentState.page)
        // The checkout total comes from the preview: 500.00, the deposit.
        assertEquals("500.00", vm.currentState.price?.total)
        // 账户余额 shows the balance as yuan text, as the wallet pages do.
        assertEquals("1000.00", vm.currentState.availableBalance)
        vm.sendEvent(GroupBuyV1Event.PreparePay)
        // Paying is refused until the agreements are accepted.
        assertEquals(GroupBuyV1Effect.Message("请先阅读并同意相关协议"), vm.nextEffect())
        vm.sendEvent(GroupBuyV1Event.ToggleAgreement)
        vm.sendEvent(GroupBuyV1Event.PreparePay)
        // With the agreements accepted, a balance payment asks for the password.
        assertEquals(GroupBuyV1Effect.RequestPayPassword, vm.nextEffect())

        vm.sendEvent(GroupBuyV1Event.Select(vm.currentState.selection.copy(method = "ALIPAY_DIRECT")))
        vm.sendEvent(GroupBuyV1Event.PreparePay)
        // An app payment skips the password and goes straight to submitting.
        assertEquals(GroupBuyV1Effect.SubmitPayment, vm.nextEffect())
        vm.sendEvent(GroupBuyV1Event.Pay())
        assertEquals("ALIPAY_DIRECT", (vm.nextEffect() as GroupBuyV1Effect.OpenPayment).payment.method)
        // The payment's number is kept as pending.
        assertEquals("GP1", vm.currentState.pending)
        // A second payment is not started while one is pending.
        vm.sendEvent(GroupBuyV1Event.Pay())
        assertEquals(1, requests.count { it.first == "pay" })

        // Querying while the server still says PENDING keeps both the checkout page and the
        // pending number.
        vm.sendEvent(GroupBuyV1Event.Query())
        assertEquals("checkout", vm.currentState.page)
        assertEquals("GP1", vm.currentState.pending)
        paid = true
        // Coming back to the foreground finds the payment PAID. The view model reports success,
        // reloads the order and clears the pending number.
        vm.sendEvent(GroupBuyV1Event.Foreground)
        assertEquals(GroupBuyV1Effect.Message("支付成功"), vm.nextEffect())
        assertEquals("order", vm.currentState.page)
        assertEquals("", vm.currentState.pending)
        assertEquals("GROUPING", vm.currentState.order?.status)
    }

    @Test
    fun exitingWaitsForTheCountdownAndTheExactPhrase() {
        answer = { name, _ ->
            when (name) {
                "order" -> ApiResult.Success(order())
                "exit" -> ApiResult.Success(order(status = "CANCELLED", actions = emptyList()))
                else -> null
            }
        }
        val vm = viewModel()
        vm.sendEvent(GroupBuyV1Event.Open(activityId = null, orderNo = "GB1", showOrders = false))
        // Opens the exit confirmation for the order's EXIT action.
        vm.sendEvent(GroupBuyV1Event.Confirm("EXIT"))
        vm.sendEvent(GroupBuyV1Event.ExitText(GROUP_BUY_EXIT_PHRASE))
        // The exact phrase typed before the countdown has run its three ticks does not exit.
        vm.sendEvent(GroupBuyV1Event.Execute)
        repeat(3) { vm.sendEvent(GroupBuyV1Event.ExitTick) }
        // After the ticks, the phrase with one trailing space is still refused.
        vm.sendEvent(GroupBuyV1Event.ExitText("$GROUP_BUY_EXIT_PHRASE "))
        vm.sendEvent(GroupBuyV1Event.Execute)
        assertTrue(requests.none { it.first == "exit" })
        vm.sendEvent(GroupBuyV1Event.ExitText(GROUP_BUY_EXIT_PHRASE))
        vm.sendEvent(GroupBuyV1Event.Execute)
        // Only the exact phrase after the countdown calls exit, and it does so once.
        assertEquals(1, requests.count { it.first == "exit" })
        assertEquals("CANCELLED", vm.currentState.order?.status)
        // The confirmation is cleared, and the order shows the CANCELLED status the server
        // returned.
        assertEquals("", vm.currentState.confirm)
    }

    @Test
    fun backReturnsThroughThePagesThenLeaves() {
        answer = { name, _ ->
            when (name) {
                "activities" -> ApiResult.Success(GroupBuyV1Page(listOf(activity), 1))
                "activity" -> ApiResult.Success(activity)
                else -> null
            }
        }
        val vm = viewModel()
        // Opened with no activity, no order and no list, the view model shows the activities page.
        vm.sendEvent(GroupBuyV1Event.Open(activityId = null, orderNo = null, showOrders = false))
        vm.sendEvent(GroupBuyV1Event.Activity(501))
        assertEquals("activity", vm.currentState.page)
        vm.sendEvent(GroupBuyV1Event.Back)
        // Back from an activity returns to the activities page.
        assertEquals("activities", vm.currentState.page)
        vm.sendEvent(GroupBuyV1Event.Back)
        // Back from the first page leaves the flow through the Back effect.
        assertEquals(GroupBuyV1Effect.Back, vm.nextEffect())
    }
}
