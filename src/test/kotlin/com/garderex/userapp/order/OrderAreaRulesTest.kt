/*
 * Drives the order area's view models against scripted repositories; each is built by the
 * `repository` helper from a lambda that answers by method name and records the arguments it was
 * given. The tests send events with sendEvent, then read either currentState directly or the next
 * effects from the effect flow under a two-second timeout, so a missing effect fails instead of
 * hanging. Recorded argument lists let a test check what reached the repository, and show that
 * refused actions reached nothing. Where a load runs asynchronously, the test polls currentState
 * every 10 ms until the loaded data lands before going on.
 */
package com.garderex.userapp.order

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.remote.dto.PreOrderDetailDto
import com.garderex.userapp.domain.model.CartItem
import com.garderex.userapp.domain.model.GoldBarCartItem
import com.garderex.userapp.domain.model.GoldBarCheckoutSelection
import com.garderex.userapp.domain.model.GroupBuyingCenterOrder
import com.garderex.userapp.domain.model.RefundApplyInfo
import com.garderex.userapp.domain.repository.CartRepository
import com.garderex.userapp.domain.repository.GoldBarCartRepository
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.domain.repository.OrderCenterRepository
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.feature.aftersale.AfterSaleEffect
import com.garderex.userapp.feature.aftersale.AfterSaleEvent
import com.garderex.userapp.feature.aftersale.AfterSaleViewModel
import com.garderex.userapp.feature.cart.CartEffect
import com.garderex.userapp.feature.cart.CartEvent
import com.garderex.userapp.feature.cart.CartViewModel
import com.garderex.userapp.feature.cart.GoldBarCartEffect
import com.garderex.userapp.feature.cart.GoldBarCartEvent
import com.garderex.userapp.feature.cart.GoldBarCartViewModel
import com.garderex.userapp.feature.order.GroupBuyingOrderListEvent
import com.garderex.userapp.feature.order.GroupBuyingOrderListViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the order area's view models rest on: refund validation and submission, list filters and stale pages, cart quantities and checkout, gold-bar price locks. */
class OrderAreaRulesTest : RulesTest() {
    /**
     * Apply info for order SO1 that every getRefundApplyInfo stub in this class returns; LoadApply
     * must have stored it before Submit gets past the order check.
     */
    private val applyInfo = RefundApplyInfo(7, 0, "SO1", true, Money.ofYuan("100.00"), 1, emptyList())

    @Test
    fun refundIsRefusedWithoutOrderOrReasonAndSentWithThePickedReason() = runBlocking {
        // Each applyRefund call's argument list. It proves the refused submits sent nothing and
        // the accepted one sent the picked reason.
        val refunds = mutableListOf<List<Any?>>()
        val vm = AfterSaleViewModel(repository<OrderRepository> { name, args ->
            when (name) {
                "getRefundApplyInfo" -> ApiResult.Success(applyInfo)
                "getRefundReasons" -> ApiResult.Success(listOf("不想要了", "质量问题"))
                "applyRefund" -> { refunds += args; ApiResult.Success(Unit) }
                else -> null
            }
        })
        // Submit comes before any LoadApply, so there is no apply info yet: the view model answers
        // with the order-load toast and sends nothing.
        vm.sendEvent(AfterSaleEvent.Submit)
        assertEquals(AfterSaleEffect.ShowToast("订单信息加载失败"), withTimeout(2_000) { vm.effect.first() })

        // The next line reads the state at once, so this test relies on the stubbed load having
        // finished by the time sendEvent returns.
        vm.sendEvent(AfterSaleEvent.LoadApply("SO1"))
        assertEquals(applyInfo, vm.currentState.applyInfo)
        // The info is loaded, but no reason has been picked or typed, so Submit is refused with
        // the reason toast and refunds stays empty.
        vm.sendEvent(AfterSaleEvent.Submit)
        assertEquals(AfterSaleEffect.ShowToast("请选择或填写退款原因"), withTimeout(2_000) { vm.effect.first() })
        assertTrue(refunds.isEmpty())

        // Typing a reason drops the picked one; picking one drops the typed text.
        vm.sendEvent(AfterSaleEvent.UpdateCustomReason("尺寸不合适"))
        // Index 1 picks the second entry of the stubbed reasons list and replaces the custom text
        // typed just before.
        vm.sendEvent(AfterSaleEvent.SelectReason(1))
        assertEquals("质量问题", vm.currentState.reasonText)
        // The express number is given with surrounding spaces; the recorded call expects it
        // trimmed to SF123.
        vm.sendEvent(AfterSaleEvent.UpdateExpressNo(" SF123 "))
        vm.sendEvent(AfterSaleEvent.Submit)
        // A successful submit emits two effects in order, a success toast and then Submitted, so
        // take(2) collects both.
        val effects = withTimeout(2_000) { vm.effect.take(2).toList() }
        assertEquals(listOf(AfterSaleEffect.ShowToast("申请成功"), AfterSaleEffect.Submitted), effects)
        // Only the first six arguments are compared: order number, picked reason, an empty list,
        // 7L, the trimmed express number and an empty string.
        assertEquals(listOf("SO1", "质量问题", emptyList<String>(), 7L, "SF123", ""), refunds.single().take(6))
    }

    @Test
    fun anOverlongReasonIsRefused() = runBlocking {
        // The reasons list is empty here, so only the typed custom reason is in play.
        val vm = AfterSaleViewModel(repository<OrderRepository> { name, _ ->
            when (name) {
                "getRefundApplyInfo" -> ApiResult.Success(applyInfo)
                "getRefundReasons" -> ApiResult.Success(emptyList<String>())
                else -> null
            }
        })
        vm.sendEvent(AfterSaleEvent.LoadApply("SO1"))
        // Six hundred characters are typed and the state holds 500 of them, so an overlong reason
        // is cut to the cap rather than rejected outright.
        vm.sendEvent(AfterSaleEvent.UpdateCustomReason("退".repeat(600)))
        assertEquals(500, vm.currentState.customReason.length)
    }

    /**
     * Minimal group-buying order. Its id, also used as pinkId, tells which status filter produced
     * the page.
     */
    private fun groupOrder(id: Long) = GroupBuyingCenterOrder(
        id = id, combinationName = "金条", images = emptyList(), joinedPeople = 1, people = 2, totalWage = 1.0,
        purchaseQuantity = 1, status = 1, pinkId = id,
    )

    @Test
    fun aNewFilterClearsTheListAndAStalePageIsDropped() = runBlocking {
        // The status filter (args[2]) of each page request, in order. The unfiltered first load
        // records null.
        val calls = mutableListOf<Int?>()
        val vm = GroupBuyingOrderListViewModel(repository<OrderCenterRepository> { name, args ->
            when (name) {
                "getGroupBuyingOrderPage" -> {
                    // An unfiltered request returns order 1 and any filtered one returns order 2,
                    // so the shown list tells which request's page landed.
                    calls += args[2] as Int?
                    val status = args[2] as Int?
                    ApiResult.Success(
                        com.garderex.userapp.core.pagination.PageResult(
                            items = listOf(groupOrder(if (status == null) 1 else 2)), page = 1, pageSize = 20, hasMore = false,
                        ),
                    )
                }
                else -> null
            }
        }, dispatchers = com.garderex.userapp.core.util.DefaultDispatcherProvider())
        // Load runs on DefaultDispatcherProvider, so the test polls every 10 ms until the first
        // page arrives.
        vm.sendEvent(GroupBuyingOrderListEvent.Load)
        withTimeout(2_000) { while (vm.currentState.orders.isEmpty()) kotlinx.coroutines.delay(10) }
        assertEquals(listOf(1L), vm.currentState.orders.map { it.id })
        // Loading again does nothing once loaded; a filter change reloads with that status.
        vm.sendEvent(GroupBuyingOrderListEvent.Load)
        // Filter(4) sets statusFilter at once, as the next line checks, and reloads with status 4.
        vm.sendEvent(GroupBuyingOrderListEvent.Filter(4))
        assertEquals(4, vm.currentState.statusFilter)
        withTimeout(2_000) { while (vm.currentState.orders.map { it.id } != listOf(2L)) kotlinx.coroutines.delay(10) }
        // There are exactly two requests. The second Load, sent after the list was filled, made
        // none, and the filter change made one with 4.
        assertEquals(listOf(null, 4), calls)
        assertNull(vm.currentState.error)
    }

    /**
     * Cart line priced at 100.00 yuan with quantity 1. Stock and availability are the only inputs
     * the quantity rules below vary.
     */
    private fun cartLine(sku: String, stock: Int, available: Boolean = true) = CartItem(
        sku = sku, productId = 9, name = "足金手镯", imageUrl = "", unitPrice = Money.ofYuan("100.00"), quantity = 1,
        stock = stock, available = available,
    )

    @Test
    fun cartQuantityIsClampedToStockAndCheckoutNeedsASelection() = runBlocking {
        // Each accepted updateQuantity, recorded as sku to quantity; a refused change adds
        // nothing.
        val quantities = mutableListOf<Pair<String, Int>>()
        // Argument list of each createPreOrder call.
        val preOrders = mutableListOf<List<Any?>>()
        val lines = listOf(cartLine("11", stock = 3), cartLine("12", stock = 0, available = false))
        val vm = CartViewModel(
            repository<CartRepository> { name, args ->
                when (name) {
                    "observeCart" -> kotlinx.coroutines.flow.flowOf(lines)
                    "sync" -> ApiResult.Success(lines)
                    "updateQuantity" -> { quantities += args[0] as String to args[1] as Int; ApiResult.Success(lines) }
                    else -> null
                }
            },
            repository<OrderRepository> { name, args ->
                when (name) {
                    "createPreOrder" -> { preOrders += args; ApiResult.Success("PRE1") }
                    else -> null
                }
            },
        )
        vm.sendEvent(CartEvent.LoadCart)
        // Waits until the items equal the stubbed lines and loading has ended, so the quantity
        // changes below act on loaded lines.
        withTimeout(2_000) { while (vm.currentState.items != lines || vm.currentState.isLoading) kotlinx.coroutines.delay(10) }
        // Asking for 99 of sku 11 is clamped to its stock of 3, so 11 to 3 is recorded.
        vm.sendEvent(CartEvent.UpdateQuantity("11", 99))
        // Sku 12 is unavailable with no stock, so no update is sent for it.
        vm.sendEvent(CartEvent.UpdateQuantity("12", 2))
        assertEquals(listOf("11" to 3), quantities)

        // Checkout with no selected ids is refused with EMPTY_CART_ERROR before any pre-order is
        // created.
        vm.sendEvent(CartEvent.Checkout(emptyList()))
        assertEquals(CartEffect.ShowError(CartViewModel.EMPTY_CART_ERROR), withTimeout(2_000) { vm.effect.first() })
        assertTrue(preOrders.isEmpty())
        // Cart id 11 yields one pre-order request of type shoppingCart whose detail holds that id;
        // the returned PRE1 becomes the navigation target.
        vm.sendEvent(CartEvent.Checkout(listOf(11L)))
        assertEquals(CartEffect.NavigateToCheckout("PRE1"), withTimeout(2_000) { vm.effect.first() })
        assertEquals("shoppingCart", preOrders.single()[0])
        assertEquals(listOf(PreOrderDetailDto(shoppingCartId = 11L)), preOrders.single()[1])
    }

    /**
     * Gold bar line whose product id equals its id and whose name is built from it, so the
     * short-stock toast can name it. The default is quantity 1 against a stock of 5.
     */
    private fun bar(id: Long, metalType: Int, quantity: Int = 1, stock: Int = 5) = GoldBarCartItem(
        id = id, productId = id, productName = "金条$id", productImage = "", metalType = metalType, unitWeight = 10.0,
        quantity = quantity, stock = stock, deliveryType = 1, laborFee = 0.0, extraFee = 0.0,
    )

    @Test
    fun goldBarLockPriceRefusesMixedMetalsShortStockAndTooManyBars() = runBlocking {
        // Bars 1 and 3 share metal type 1, bar 2 has type 2, and bar 3 asks for 6 against a stock
        // of 5.
        var items = listOf(bar(1, 1), bar(2, 2), bar(3, 1, quantity = 6))
        val vm = GoldBarCartViewModel(
            repository<GoldBarCartRepository> { name, _ -> if (name == "getList") ApiResult.Success(items) else null },
            repository<GoldBarOrderListRepository> { _, _ -> null },
        )
        vm.sendEvent(GoldBarCartEvent.Load)
        withTimeout(2_000) { while (vm.currentState.items.size != 3) kotlinx.coroutines.delay(10) }

        // Sends LockPrice for the given ids and returns the next effect, so each check below sees
        // only its own answer.
        suspend fun lock(vararg ids: Long): GoldBarCartEffect {
            vm.sendEvent(GoldBarCartEvent.LockPrice(ids.toSet()))
            return withTimeout(2_000) { vm.effect.first() }
        }
        assertEquals(GoldBarCartEffect.ShowToast("请选择商品"), lock())
        // Ids 1 to 10 also mix metal types, yet the limit toast comes back, so the nine-item limit
        // is checked before the metal rule.
        assertEquals(GoldBarCartEffect.ShowToast("金条结算最多选择9件商品"), lock(*LongArray(10) { it + 1L }))
        // Bars 1 and 2 differ in metal type.
        assertEquals(GoldBarCartEffect.ShowToast("购物车下单仅支持同一贵金属类型"), lock(1, 2))
        // Bars 1 and 3 share a metal, but bar 3 wants 6 with 5 in stock; the toast names that
        // product.
        assertEquals(GoldBarCartEffect.ShowToast("【金条3】库存不足，请调整数量"), lock(1, 3))
        // A valid selection succeeds, and its orderNo is a route argument that decodes back to the
        // selected cart ids.
        val ok = lock(1) as GoldBarCartEffect.LockPriceSuccess
        assertEquals(listOf(1L), GoldBarCheckoutSelection.fromRouteArgument(ok.orderNo)?.cartIds)
    }
}
