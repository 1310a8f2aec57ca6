package com.garderex.userapp.beimall

import com.garderex.stubserver.StubServer
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.TokenProvider
import com.garderex.userapp.core.network.configureHttpClient
import com.garderex.userapp.core.network.createPlatformHttpClient
import com.garderex.userapp.data.remote.api.BeiMallApiImpl
import com.garderex.userapp.data.repository.BeiMallRepositoryImpl
import com.garderex.userapp.domain.repository.BeiMallRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * The rules the BeiMall jobs rest on, at the stub server through the app's repository: a coupon
 * exchange takes its price in bei coins and one of its stock, needs enough coins and a coupon of the
 * exchanged kind, and one sign-in a day earns the configured coins.
 */
class BeiMallRulesTest {
    @Before fun start() { StubServer.start(); ApiConfig.selectEnvironment(ApiEnvironment.GO_USB) }
    @After fun stop() = StubServer.stop()

    private fun repository(userId: Long): BeiMallRepository {
        val token = StubServer.state.openSession(StubServer.state.user(userId)!!).token
        val http = configureHttpClient(
            createPlatformHttpClient(),
            tokenProvider = object : TokenProvider { override fun accessToken(): String? = token },
            appApiVersion = "test",
        )
        return BeiMallRepositoryImpl(api = BeiMallApiImpl(http))
    }

    @Test
    fun aCouponExchangeNeedsCoinsStockAndACouponOfItsKind() = runBlocking {
        // Seed user 2 holds 20 coins; the ¥10 coupon (52) costs 100, two in stock.
        assertEquals("贝币余额不足", (repository(2).exchangeCouponProduct(52) as ApiResult.Error).message)
        val mall = repository(1)
        // The bookmark (51) is a good, not a coupon.
        assertEquals("商品不存在", (mall.exchangeCouponProduct(51) as ApiResult.Error).message)
        assertEquals("商品不存在", (mall.exchangeGoldBeadCouponProduct(52) as ApiResult.Error).message)
        assertTrue(mall.exchangeCouponProduct(52) is ApiResult.Success)
        assertEquals(100, StubServer.state.user(1)!!.integral)
        StubServer.state.user(1)!!.integral = 500
        assertTrue(mall.exchangeCouponProduct(52) is ApiResult.Success)
        assertEquals("商品已兑完", (mall.exchangeCouponProduct(52) as ApiResult.Error).message)
        assertEquals(400, StubServer.state.user(1)!!.integral)
        val records = (mall.getDeductionRecords() as ApiResult.Success).data.items
        assertEquals(listOf(100, 100), records.map { it.integralCount })
        assertTrue((repository(2).getDeductionRecords() as ApiResult.Success).data.items.isEmpty())
    }

    @Test
    fun oneSignInADayEarnsTheConfiguredCoins() = runBlocking {
        val mall = repository(1)
        assertEquals(false, (mall.getSignInfo() as ApiResult.Success).data.signedToday)
        assertTrue(mall.signIn() is ApiResult.Success)
        assertEquals(210, StubServer.state.user(1)!!.integral)
        assertEquals("今日已签到", (mall.signIn() as ApiResult.Error).message)
        assertEquals(210, StubServer.state.user(1)!!.integral)
        val info = (mall.getSignInfo() as ApiResult.Success).data
        assertEquals(true, info.signedToday)
        assertEquals(1, info.totalDays)
    }
}
