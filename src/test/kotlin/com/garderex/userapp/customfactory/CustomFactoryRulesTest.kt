package com.garderex.userapp.customfactory

import com.garderex.stubserver.StubServer
import com.garderex.stubserver.weighFactoryOrder
import com.garderex.stubserver.wallet
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.TokenProvider
import com.garderex.userapp.core.network.configureHttpClient
import com.garderex.userapp.core.network.createPlatformHttpClient
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.CustomFactoryApiImpl
import com.garderex.userapp.data.remote.api.UploadApi
import com.garderex.userapp.data.remote.dto.CustomFactoryConfirmOrderRequest
import com.garderex.userapp.data.remote.dto.CustomFactoryCreateOrderRequest
import com.garderex.userapp.data.repository.CustomFactoryRepositoryImpl
import com.garderex.userapp.domain.repository.CustomFactoryRepository
import java.lang.reflect.Proxy
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/**
 * The rules the custom factory job rests on, at the stub server through the app's repository: an
 * order takes its gold off the metal balance at once and gives it back when cancelled before
 * production, only a weighed order is paid, and a third-party payment leaves it unpaid.
 */
class CustomFactoryRulesTest {
    private val dispatchers = object : DispatcherProvider {
        override val main = Dispatchers.Unconfined
        override val io = Dispatchers.Unconfined
        override val default = Dispatchers.Unconfined
    }

    @Before fun start() { StubServer.start(); ApiConfig.selectEnvironment(ApiEnvironment.GO_USB) }
    @After fun stop() = StubServer.stop()

    private fun repository(userId: Long): CustomFactoryRepository {
        val token = StubServer.state.openSession(StubServer.state.user(userId)!!).token
        val http = configureHttpClient(
            createPlatformHttpClient(),
            tokenProvider = object : TokenProvider { override fun accessToken(): String? = token },
            appApiVersion = "test",
        )
        val upload = UploadApi::class.java.cast(Proxy.newProxyInstance(UploadApi::class.java.classLoader, arrayOf(UploadApi::class.java)) { _, _, _ -> Unit })
        return CustomFactoryRepositoryImpl(CustomFactoryApiImpl(http, "test"), upload, dispatchers)
    }

    /** Two rings of the 5 g standard make with the 古法 process. */
    private val ring = CustomFactoryCreateOrderRequest(
        categoryId = 1, process = "古法", processFeePerGram = 20.0, weightBaseFeePerGram = 0.0, productId = 1,
        quantity = 2, remark = "", weight = 5.0, goldWeightConfigId = 21,
    )

    private fun gold(userId: Long) = wallet.metal(userId, 1)

    @Test
    fun anOrderTakesItsGoldAndACancelBeforeProductionGivesItBack() = runBlocking {
        // Seed user 2 holds 1.5 g of gold: not enough for 10 g.
        assertEquals("账户余料不足", (repository(2).createOrder(ring) as ApiResult.Error).message)
        assertEquals(0, gold(2).compareTo(BigDecimal("1.5")))

        val factory = repository(1)
        val orderNo = (factory.createOrder(ring) as ApiResult.Success).data
        assertEquals(0, gold(1).compareTo(BigDecimal("10")))
        val order = (factory.getOrderDetailByNo(orderNo) as ApiResult.Success).data
        assertEquals(0, order.status)
        assertEquals("订单当前不可支付", (factory.confirmOrder(CustomFactoryConfirmOrderRequest(order.id, 901, 2, "yue")) as ApiResult.Error).message)

        assertEquals(ApiResult.Success(Unit), factory.cancelOrder(order.id))
        assertEquals(0, gold(1).compareTo(BigDecimal("20")))
        assertEquals("当前状态不可取消", (factory.cancelOrder(order.id) as ApiResult.Error).message)
    }

    @Test
    fun aWeighedOrderIsPaidFromTheBalanceOnlyWhenItCoversTheFee() = runBlocking {
        val factory = repository(1)
        val orderNo = (factory.createOrder(ring) as ApiResult.Success).data
        val id = (factory.getOrderDetailByNo(orderNo) as ApiResult.Success).data.id
        assertEquals(true, weighFactoryOrder(orderNo, "10.2"))

        // An address not of the user's own (seed user 2's) is refused; Alipay creates a payment that stays unpaid.
        assertEquals("请选择收货地址", (factory.confirmOrder(CustomFactoryConfirmOrderRequest(id, 2, 2, "yue")) as ApiResult.Error).message)
        assertEquals(true, factory.confirmOrder(CustomFactoryConfirmOrderRequest(id, 1, 2, "alipay")) is ApiResult.Success)
        assertEquals(1, (factory.getOrderDetail(id) as ApiResult.Success).data.status)

        // 10.2 g × ¥20 plus ¥15 courier is ¥219: more than a balance of ¥100.
        StubServer.state.user(1)!!.nowMoney = "100.00"
        assertEquals("余额不足", (factory.confirmOrder(CustomFactoryConfirmOrderRequest(id, 1, 2, "yue")) as ApiResult.Error).message)
        StubServer.state.user(1)!!.nowMoney = "1000.00"
        assertEquals(true, factory.confirmOrder(CustomFactoryConfirmOrderRequest(id, 1, 2, "yue")) is ApiResult.Success)
        assertEquals("781.00", StubServer.state.user(1)!!.nowMoney)
        assertEquals(3, (factory.getOrderDetail(id) as ApiResult.Success).data.status)
    }
}
