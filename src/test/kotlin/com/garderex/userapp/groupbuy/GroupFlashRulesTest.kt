/*
 * Unit tests for the pure rules and view-model decisions behind flash sales and group buys. Each
 * view model gets a fake repository built by repository<T>, which answers by method name and,
 * where a test needs it, records the arguments it was called with. The helper builders load detail
 * view models as soon as they are made, so the product is in state before a test sends its own
 * events. Effects are read with first() under a two-second timeout, so a missing effect fails the
 * test instead of hanging it. The state assertions read currentState right after sendEvent, so
 * they rely on each event being handled before sendEvent returns.
 */
package com.garderex.userapp.groupbuy

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.dto.MiniProgramConfigDto
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.FlashSaleAttrValue
import com.garderex.userapp.domain.model.FlashSaleOrder
import com.garderex.userapp.domain.model.FlashSaleGroup
import com.garderex.userapp.domain.model.FlashSalePreOrder
import com.garderex.userapp.domain.model.FlashSaleProduct
import com.garderex.userapp.domain.repository.FlashSaleRepository
import com.garderex.userapp.feature.flashsale.FlashSaleDetailEffect
import com.garderex.userapp.feature.flashsale.FlashSaleDetailEvent
import com.garderex.userapp.feature.flashsale.FlashSaleDetailState
import com.garderex.userapp.feature.flashsale.FlashSaleDetailViewModel
import com.garderex.userapp.feature.flashsale.FlashSaleOrderEvent
import com.garderex.userapp.feature.flashsale.FlashSaleOrderViewModel
import com.garderex.userapp.domain.model.GroupBuyProduct
import com.garderex.userapp.domain.model.GroupBuyProductDetail
import com.garderex.userapp.domain.model.GroupBuyReservation
import com.garderex.userapp.domain.model.GroupBuySpecOption
import com.garderex.userapp.domain.repository.GroupBuyRepository
import com.garderex.userapp.feature.flashsale.flashSaleCountdown
import com.garderex.userapp.feature.flashsale.resolveFlashSaleGroupIndex
import com.garderex.userapp.feature.groupbuy.GroupBuyDetailEffect
import com.garderex.userapp.feature.groupbuy.GroupBuyDetailEvent
import com.garderex.userapp.feature.groupbuy.GroupBuyDetailViewModel
import com.garderex.userapp.feature.groupbuy.GroupBuyEntryEvent
import com.garderex.userapp.feature.groupbuy.GroupBuyEntryViewModel
import com.garderex.userapp.feature.groupbuy.GroupBuyIntentStore
import com.garderex.userapp.feature.groupbuy.calculateGroupBuyTotal
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the flash-sale and group-buy jobs rest on: countdowns, group-buy pricing and joining, the entry switch and intent ids. */
class GroupFlashRulesTest : RulesTest() {
    /**
     * Builds a session with id 1 and a fixed group date, so only start, end, title and status vary
     * between tests.
     */
    private fun group(start: Long, end: Long, title: String = "10:00场", status: String = "抢购中") =
        FlashSaleGroup(1, title, status, start, end, emptyList(), groupDate = "2026-12-18")

    /**
     * Covers the three countdown phases: before the start, while running, and after the end.
     */
    @Test
    fun flashSaleCountdownCountsToTheStartThenTheEndAndStopsAtZero() {
        // A fixed clock keeps every phase exact, with no dependence on the real time.
        val now = 1_000_000_000L
        // 3,725,400 ms before the start is 1 h 2 min 5.4 s, which shows as 01:02:05, so the
        // fraction of a second is dropped rather than rounded.
        val before = flashSaleCountdown(group(now + 3_725_400, now + 7_200_000), now)
        assertEquals(listOf("距开始", "01", "02", "05"), listOf(before.label, before.hours, before.minutes, before.seconds))
        // The sale started 1 ms ago, so it counts down to the end. 59,999 ms shows as 59 seconds,
        // not 60.
        val running = flashSaleCountdown(group(now - 1, now + 59_999), now)
        assertEquals(listOf("距结束", "00", "00", "59"), listOf(running.label, running.hours, running.minutes, running.seconds))
        // The end lies 1 ms in the past, so the label switches to the ended text and every field
        // reads zero.
        val ended = flashSaleCountdown(group(now - 10_000, now - 1), now)
        assertEquals(listOf("已结束", "00", "00", "00"), listOf(ended.label, ended.hours, ended.minutes, ended.seconds))
        // Hours stay in their two-digit box.
        assertEquals("99", flashSaleCountdown(group(now, now + 200L * 3_600_000), now).hours)
    }

    /**
     * Both sessions carry the same group date, so only their id and title tell them apart.
     */
    @Test
    fun historySessionsAreSkippedWhenChoosingTheSelectedSession() {
        // The title marks this session as a history session. Its id 1 is the id that the selected
        // key names.
        val history = group(0, 1, title = "历史场次")
        // copy(id = 2) gives the live session an id that differs from the selected key.
        val live = group(2, 3).copy(id = 2)
        // With keepHistory off, the selected history session is passed over for index 1, the live
        // one.
        assertEquals(1, resolveFlashSaleGroupIndex(listOf(history, live), "1:2026-12-18", keepHistory = false, preserveNonHistory = true))
        // With keepHistory on, the same key keeps index 0.
        assertEquals(0, resolveFlashSaleGroupIndex(listOf(history, live), "1:2026-12-18", keepHistory = true, preserveNonHistory = true))
    }

    /**
     * The labour value fills two constructor slots, so one argument sets both labour prices.
     */
    private fun spec(id: String, weight: String, labour: String, additional: String) =
        GroupBuySpecOption(id, "${weight}g", emptyList(), weight, labour, labour, additional, "0.00")

    /**
     * people is the group size, sales the places already taken, and quota the per-user limit. The
     * defaults leave the group open with one spec, 4011.
     */
    private fun detail(people: Int = 3, sales: Int = 0, quota: Int = 2, specs: List<GroupBuySpecOption> = listOf(spec("4011", "5", "18.00", "50.00"))) =
        GroupBuyProductDetail(
            activityId = 401,
            product = GroupBuyProduct(401, "足金手链", "", emptyList(), "", "", sales, people, 1),
            startTimeMs = 0, stopTimeMs = 0, quota = quota, totalWageYuan = "12.00", depositAmountYuan = "100.00",
            userJoined = false, productAttributes = emptyList(), specs = specs,
        )

    /**
     * Records every repository method the view model calls, to prove that loading and refreshing
     * only read orders.
     */
    @Test
    fun loadingTheFlashSaleOrdersOnlyReadsThem() {
        // Collects repository method names in call order.
        val asked = mutableListOf<String>()
        // Any call other than getOrderList succeeds with Unit. A write would therefore show up in
        // asked instead of failing.
        val vm = FlashSaleOrderViewModel(repository<FlashSaleRepository> { name, _ ->
            asked += name
            // Returns an empty single page, so Load and Refresh each end after one call.
            if (name == "getOrderList") ApiResult.Success(PageResult(emptyList<FlashSaleOrder>(), 1, 20, false)) else ApiResult.Success(Unit)
        }, dispatchers)
        // Load and Refresh each trigger exactly one read, so two events yield two calls.
        vm.sendEvent(FlashSaleOrderEvent.Load)
        vm.sendEvent(FlashSaleOrderEvent.Refresh)
        // Any extra call, or one with another name, breaks this exact list.
        assertEquals(listOf("getOrderList", "getOrderList"), asked)
    }

    /**
     * Covers both pricing paths: with a labour price and without one.
     */
    @Test
    fun groupBuyTotalIsLabourTimesWeightPlusFeePerPieceAndFallsBackToTheTotalWage() {
        // The labour price 18.00 times 5 g is 90.00. Adding the 50.00 fee gives 140.00 per piece,
        // and two pieces make 280.00.
        assertEquals("280.00", calculateGroupBuyTotal(detail(), spec("1", "5", "18.00", "50.00"), 2))
        // No labour price: the activity's total wage is the unit price; a quantity below one counts as one.
        assertEquals("12.00", calculateGroupBuyTotal(detail(), spec("1", "5", "", "50.00"), 0))
    }

    /**
     * Reserve calls are logged without their last argument, so only the caller's own values are
     * compared. Every other method answers null.
     */
    private fun detailViewModel(detail: GroupBuyProductDetail, reserved: MutableList<List<Any?>>) =
        GroupBuyDetailViewModel(401, repository<GroupBuyRepository> { name, args ->
            when (name) {
                "getProductDetail" -> ApiResult.Success(detail)
                "reserve" -> { reserved += args.dropLast(1); ApiResult.Success(GroupBuyReservation("PK1")) }
                else -> null
            }
        }, dispatchers).also { it.sendEvent(GroupBuyDetailEvent.Load) }

    /**
     * Covers the quota cap and the full-group refusal. Both view models share one reserved list,
     * so the second part also checks that nothing new was added.
     */
    @Test
    fun joiningReservesTheChosenSpecWithinTheQuotaAndAFullGroupIsRefused() = runBlocking {
        // Shared by both view models in this test.
        val reserved = mutableListOf<List<Any?>>()
        // A quota of 2 caps how far the quantity can rise.
        val vm = detailViewModel(detail(quota = 2), reserved)
        // Three increments still leave the quantity at the quota of 2.
        repeat(3) { vm.sendEvent(GroupBuyDetailEvent.ChangeQuantity(1)) }
        assertEquals(2, vm.currentState.quantity)
        // Join reserves first, then emits the navigation effect that carries the reservation's
        // key.
        vm.sendEvent(GroupBuyDetailEvent.Join)
        val effect = withTimeout(2_000) { vm.effect.first() }
        assertEquals(GroupBuyDetailEffect.NavigateDeposit(401, "PK1", 2, "4011"), effect)
        // The reservation is made with the activity id as a Long, the capped quantity and the
        // default spec id.
        assertEquals(listOf(listOf<Any?>(401L, 2, "4011")), reserved)

        // Sales equal to the group size of 3 mean no places are left.
        val full = detailViewModel(detail(people = 3, sales = 3), reserved)
        full.sendEvent(GroupBuyDetailEvent.Join)
        assertEquals(GroupBuyDetailEffect.ShowError("团购已满员,请选择其他团购进行报名"), withTimeout(2_000) { full.effect.first() })
        // The size is still 1, so the full group never reached reserve.
        assertEquals(1, reserved.size)
    }

    /**
     * Covers three refreshes in a row: shown, a failed fetch, and hidden.
     */
    @Test
    fun theGroupBuyEntryShowsOnlyWhenTheConfigSaysSoAndAFailedFetchKeepsIt() {
        // A var lambda lets each refresh in this test get a different config answer.
        var answer: () -> MiniProgramConfigDto = { MiniProgramConfigDto(groupBuyFrontVisible = true) }
        // The fake calls answer() on each getConfig call, so a swap takes effect on the next
        // refresh.
        val vm = GroupBuyEntryViewModel(repository<MiniProgramConfigApi> { name, _ -> if (name == "getConfig") answer() else null })
        vm.sendEvent(GroupBuyEntryEvent.Refresh)
        assertTrue(vm.currentState.visible)
        // Throwing from the fake acts as a failed fetch.
        answer = { error("offline") }
        vm.sendEvent(GroupBuyEntryEvent.Refresh)
        // The failure keeps the last known visibility, and the loading flag is cleared either way.
        assertTrue(vm.currentState.visible)
        assertFalse(vm.currentState.loading)
        // A default DTO does not switch the entry on, so the entry is hidden.
        answer = { MiniProgramConfigDto() }
        vm.sendEvent(GroupBuyEntryEvent.Refresh)
        assertFalse(vm.currentState.visible)
    }

    /**
     * Covers when the intent id is reused, replaced or recreated.
     */
    @Test
    fun anIntentKeepsItsIdWhileItsParametersStayTheSame() {
        // In-memory backing for the fake storage, shared across all the store calls in this test.
        val values = HashMap<String, String>()
        // getString returns an empty string for a missing key. put and remove return the old
        // value, or Unit when there was none.
        val store = GroupBuyIntentStore(repository<KeyValueStorage> { name, args ->
            when (name) {
                "getString" -> values[args[0] as String].orEmpty()
                "putString" -> values.put(args[0] as String, args[1] as String) ?: Unit
                "remove" -> values.remove(args[0] as String) ?: Unit
                else -> null
            }
        })
        // The first call for these parameters creates and keeps an id.
        val first = store.id(1, "join", "401", "quantity=1")
        assertEquals(first, store.id(1, "join", "401", "quantity=1"))
        val changed = store.id(1, "join", "401", "quantity=2")
        assertNotEquals(first, changed)
        // clear drops what is stored for this user, action and target.
        store.clear(1, "join", "401")
        // After the clear, the same parameters get a new id. The id is therefore not derived from
        // the parameters alone.
        assertNotEquals(changed, store.id(1, "join", "401", "quantity=2"))
    }

    /**
     * Each spec has the given id, label, weight and stock. The other prices and fields are fixed.
     */
    private fun flashSpec(id: Long, suk: String, weight: Double, stock: Int) = FlashSaleAttrValue(id, suk, weight, 560.0, 30.0, stock, "", 0)

    /**
     * The total stock is the sum of the spec stocks, and the specs are also indexed by their suk
     * label. goldsType is the switch the material check reads.
     */
    private fun flashProduct(goldsType: Int, vararg specs: FlashSaleAttrValue) = FlashSaleProduct(
        301, "足金福字吊坠", "", emptyList(), specs.sumOf { it.stock }, false, goldsType, "", null, 0, 0, "抢购中",
        specs.toList(), emptyList(), specs.associateBy { it.suk },
    )

    /**
     * Covers the material check and the two cases where it never applies.
     */
    @Test
    fun theMaterialIsShortWhenTheSpecWeightTimesTheQuantityExceedsTheBalanceOfAMetalProduct() {
        val spec = flashSpec(3011, "2.5g", 2.5, 10)
        // 2.5 g times 3 pieces needs 7.5, which is more than the balance of 7.0.
        val state = FlashSaleDetailState(product = flashProduct(1, spec), selectedAttrValue = spec, cartNum = 3, accountBalance = 7.0)
        assertTrue(state.isBalanceInsufficient())
        // A balance of exactly 7.5 is enough, so an equal amount passes.
        assertFalse(state.copy(accountBalance = 7.5).isBalanceInsufficient())
        // A product without metal, or no chosen spec, never asks for material.
        assertFalse(state.copy(product = flashProduct(0, spec)).isBalanceInsufficient())
        assertFalse(state.copy(selectedAttrValue = null).isBalanceInsufficient())
    }

    /**
     * Builds a flash-sale detail view model and loads product 301 at once. preOrder calls are
     * logged without their last argument and answer with reference SK1.
     */
    private fun flashDetail(product: FlashSaleProduct, preOrders: MutableList<List<Any?>>) =
        FlashSaleDetailViewModel(301, repository<FlashSaleRepository> { name, args ->
            when (name) {
                "getProductDetail" -> ApiResult.Success(product)
                "preOrder" -> { preOrders += args.dropLast(1); ApiResult.Success(FlashSalePreOrder("SK1", 0, null, 0.0)) }
                else -> null
            }
        }, dispatchers = dispatchers).also { it.sendEvent(FlashSaleDetailEvent.Load(301)) }

    /**
     * Covers spec choice by stock and the refusal when every spec is sold out.
     */
    @Test
    fun buyingPreOrdersTheFirstSpecInStockAndASoldOutSpecIsRefused() = runBlocking {
        val preOrders = mutableListOf<List<Any?>>()
        // The first spec has no stock and the second has 3, so buying must skip to the second.
        val vm = flashDetail(flashProduct(1, flashSpec(3011, "1g", 1.0, 0), flashSpec(3012, "2g", 2.0, 3)), preOrders)
        vm.sendEvent(FlashSaleDetailEvent.BuyNow)
        assertEquals(FlashSaleDetailEffect.NavigateToConfirm("SK1"), withTimeout(2_000) { vm.effect.first() })
        // The pre-order carries spec id 3012, product id 301 and a quantity of 1.
        assertEquals(listOf(listOf<Any?>(3012L, 301L, 1)), preOrders)

        // The only spec has zero stock, and it reuses the same preOrders list.
        val soldOut = flashDetail(flashProduct(1, flashSpec(3011, "1g", 1.0, 0)), preOrders)
        soldOut.sendEvent(FlashSaleDetailEvent.BuyNow)
        assertEquals(FlashSaleDetailEffect.ShowError("产品库存不足，请选择其它"), withTimeout(2_000) { soldOut.effect.first() })
        // No second pre-order was logged, so the refusal came before any request.
        assertEquals(1, preOrders.size)
    }
}
