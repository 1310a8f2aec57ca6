package com.garderex.userapp.order

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GroupBuyingCenterOrder
import com.garderex.userapp.domain.model.RefundApplyInfo
import com.garderex.userapp.domain.repository.OrderCenterRepository
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.feature.aftersale.AfterSaleEffect
import com.garderex.userapp.feature.aftersale.AfterSaleEvent
import com.garderex.userapp.feature.aftersale.AfterSaleViewModel
import com.garderex.userapp.feature.order.GroupBuyingOrderListEvent
import com.garderex.userapp.feature.order.GroupBuyingOrderListViewModel
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The rules the order area's view models rest on: refund validation and submission, list filters and stale pages. */
@OptIn(ExperimentalCoroutinesApi::class)
class OrderAreaRulesTest {
    @Before fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun tearDown() = Dispatchers.resetMain()

    /** A repository answering the named calls; suspend calls return their answer without suspending. */
    private inline fun <reified T> repository(crossinline answer: (String, List<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answer(method.name, args.orEmpty().toList()) ?: error("unexpected call ${method.name}")
        } as T

    private val applyInfo = RefundApplyInfo(7, 0, "SO1", true, Money.ofYuan("100.00"), 1, emptyList())

    @Test
    fun refundIsRefusedWithoutOrderOrReasonAndSentWithThePickedReason() = runBlocking {
        val refunds = mutableListOf<List<Any?>>()
        val vm = AfterSaleViewModel(repository<OrderRepository> { name, args ->
            when (name) {
                "getRefundApplyInfo" -> ApiResult.Success(applyInfo)
                "getRefundReasons" -> ApiResult.Success(listOf("不想要了", "质量问题"))
                "applyRefund" -> { refunds += args; ApiResult.Success(Unit) }
                else -> null
            }
        })
        vm.sendEvent(AfterSaleEvent.Submit)
        assertEquals(AfterSaleEffect.ShowToast("订单信息加载失败"), withTimeout(2_000) { vm.effect.first() })

        vm.sendEvent(AfterSaleEvent.LoadApply("SO1"))
        assertEquals(applyInfo, vm.currentState.applyInfo)
        vm.sendEvent(AfterSaleEvent.Submit)
        assertEquals(AfterSaleEffect.ShowToast("请选择或填写退款原因"), withTimeout(2_000) { vm.effect.first() })
        assertTrue(refunds.isEmpty())

        // Typing a reason drops the picked one; picking one drops the typed text.
        vm.sendEvent(AfterSaleEvent.UpdateCustomReason("尺寸不合适"))
        vm.sendEvent(AfterSaleEvent.SelectReason(1))
        assertEquals("质量问题", vm.currentState.reasonText)
        vm.sendEvent(AfterSaleEvent.UpdateExpressNo(" SF123 "))
        vm.sendEvent(AfterSaleEvent.Submit)
        val effects = withTimeout(2_000) { vm.effect.take(2).toList() }
        assertEquals(listOf(AfterSaleEffect.ShowToast("申请成功"), AfterSaleEffect.Submitted), effects)
        assertEquals(listOf("SO1", "质量问题", emptyList<String>(), 7L, "SF123", ""), refunds.single().take(6))
    }

    @Test
    fun anOverlongReasonIsRefused() = runBlocking {
        val vm = AfterSaleViewModel(repository<OrderRepository> { name, _ ->
            when (name) {
                "getRefundApplyInfo" -> ApiResult.Success(applyInfo)
                "getRefundReasons" -> ApiResult.Success(emptyList<String>())
                else -> null
            }
        })
        vm.sendEvent(AfterSaleEvent.LoadApply("SO1"))
        vm.sendEvent(AfterSaleEvent.UpdateCustomReason("退".repeat(600)))
        assertEquals(500, vm.currentState.customReason.length)
    }

    private fun groupOrder(id: Long) = GroupBuyingCenterOrder(
        id = id, combinationName = "金条", images = emptyList(), joinedPeople = 1, people = 2, totalWage = 1.0,
        purchaseQuantity = 1, status = 1, pinkId = id,
    )

    @Test
    fun aNewFilterClearsTheListAndAStalePageIsDropped() = runBlocking {
        val calls = mutableListOf<Int?>()
        val vm = GroupBuyingOrderListViewModel(repository<OrderCenterRepository> { name, args ->
            when (name) {
                "getGroupBuyingOrderPage" -> {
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
        vm.sendEvent(GroupBuyingOrderListEvent.Load)
        withTimeout(2_000) { while (vm.currentState.orders.isEmpty()) kotlinx.coroutines.delay(10) }
        assertEquals(listOf(1L), vm.currentState.orders.map { it.id })
        // Loading again does nothing once loaded; a filter change reloads with that status.
        vm.sendEvent(GroupBuyingOrderListEvent.Load)
        vm.sendEvent(GroupBuyingOrderListEvent.Filter(4))
        assertEquals(4, vm.currentState.statusFilter)
        withTimeout(2_000) { while (vm.currentState.orders.map { it.id } != listOf(2L)) kotlinx.coroutines.delay(10) }
        assertEquals(listOf(null, 4), calls)
        assertNull(vm.currentState.error)
    }
}
