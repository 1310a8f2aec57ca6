/*
 * Checks WalletRepositoryImpl's local checks, response mapping and request bodies under
 * Robolectric. One MockEngine client backs every API the repository uses. Each test installs
 * replies by path with respond(), and the engine records URLs and parsed POST bodies. The session
 * lives in a SessionDao over an in-memory SQLite database, so balance and record calls fail with
 * 401 until signIn() stores user 7. A request a test did not plan for throws inside the engine, so
 * the recorded requests show which endpoints were called and which were not.
 */
package com.garderex.userapp.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.SessionExpiredNotifier
import com.garderex.userapp.core.network.TokenProvider
import com.garderex.userapp.core.network.configureHttpClient
import com.garderex.userapp.core.platform.SecureTokenStorage
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.local.AppDatabase
import com.garderex.userapp.data.local.SessionDao
import com.garderex.userapp.data.remote.api.MiniProgramConfigApiImpl
import com.garderex.userapp.data.remote.api.PaymentSceneApiImpl
import com.garderex.userapp.data.remote.api.UploadApiImpl
import com.garderex.userapp.data.remote.api.UserApiImpl
import com.garderex.userapp.data.remote.api.WalletApiImpl
import com.garderex.userapp.data.remote.api.YikePaymentApiImpl
import com.garderex.userapp.data.repository.PaymentSceneRepositoryImpl
import com.garderex.userapp.data.repository.WalletRepositoryImpl
import com.garderex.userapp.data.repository.YikePaymentRepositoryImpl
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.RechargeAccount
import com.garderex.userapp.domain.model.RechargeMethod
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.model.UserAccount
import com.garderex.userapp.domain.model.WalletRecordTab
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.headersOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * WalletRepositoryImpl's mapping rules and error paths over the app's own client configuration and
 * Ktor's MockEngine (each test answers the paths the repository calls), with the session in a real
 * SessionDao on an in-memory database.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class WalletRepositoryRulesTest {
    /**
     * Every URL the engine sees, in order; requests.last() reads the query of the latest call.
     */
    private val requests = mutableListOf<Url>()
    /**
     * The parsed JSON body of each POST, keyed by path. A second POST to the same path overwrites
     * the first.
     */
    private val bodies = mutableMapOf<String, JsonObject>()
    /**
     * The default reply throws, so a test that reaches the server without setting replies fails.
     */
    private var answer: (path: String) -> String = { error("no request expected: $it") }

    private val client: HttpClient = configureHttpClient(
        HttpClient(MockEngine { request ->
            requests += request.url
            // Everything up to /api/front/ is cut off, so replies and bodies are keyed by short
            // paths such as extract/cash.
            val path = request.url.encodedPath.substringAfter("/api/front/").trimStart('/')
            val body = request.body.toByteArray().decodeToString()
            // Only non-blank POST bodies are parsed, and each must be a JSON object.
            if (request.method == HttpMethod.Post && body.isNotBlank()) bodies[path] = Json.parseToJsonElement(body).jsonObject
            respond(answer(path), headers = headersOf(HttpHeaders.ContentType, "application/json"))
        }),
        tokenProvider = object : TokenProvider { override fun accessToken() = "token-1" },
        sessionExpiredNotifier = object : SessionExpiredNotifier { override suspend fun onSessionExpired() = Unit },
        appApiVersion = "test",
    )

    private val dispatchers = object : DispatcherProvider {
        override val main = Dispatchers.Unconfined
        override val io = Dispatchers.Unconfined
        override val default = Dispatchers.Unconfined
    }

    /**
     * A null database name gives an in-memory database that is new for each test instance, and the
     * token store is a plain field.
     */
    private val sessionDao = SessionDao(
        AppDatabase(AndroidSqliteDriver(AppDatabase.schema, ApplicationProvider.getApplicationContext(), null)),
        dispatchers,
        object : SecureTokenStorage {
            private var token: String? = null
            override fun token() = token
            override fun saveToken(token: String): Boolean { this.token = token; return true }
            override fun clear(): Boolean { token = null; return true }
        },
    )

    /**
     * Every API and sub-repository shares the one mock client, so a single reply map covers every
     * endpoint a call chain reaches.
     */
    private val repo = WalletRepositoryImpl(
        api = WalletApiImpl(client),
        userApi = UserApiImpl(client),
        sessionDao = sessionDao,
        configApi = MiniProgramConfigApiImpl(client),
        uploadApi = UploadApiImpl(client),
        paymentSceneRepository = PaymentSceneRepositoryImpl(PaymentSceneApiImpl(client), dispatchers),
        yikePaymentRepository = YikePaymentRepositoryImpl(YikePaymentApiImpl(client), dispatchers),
        dispatchers = dispatchers,
    )

    private fun respond(vararg byPath: Pair<String, String>) {
        val answers = byPath.toMap()
        // Paths missing from the map throw, so each test lists exactly the endpoints it allows.
        answer = { path -> answers[path] ?: error("unexpected request: $path") }
    }

    /**
     * Stores user 7 with token-1. The user id later appears as the uid and userId query
     * parameters.
     */
    private fun signIn() = sessionDao.saveSession(Session(token = "token-1", userId = 7L, nickName = "n", phone = "13800000000"))

    @Test
    fun balanceNeedsASessionThenTakesCashFromTheProfileAndDropsUnreadableMetalWeights() = runBlocking {
        // With no saved session, both calls stop at 401 before any request is made.
        assertEquals(401, (repo.getBalance() as ApiResult.Error).code)
        assertEquals(401, (repo.getWalletRecords(WalletRecordTab.TRANSACTION) as ApiResult.Error).code)
        assertTrue(requests.isEmpty())

        signIn()
        respond(
            "user" to """{"code":200,"data":{"uid":7,"nowMoney":"12.34"}}""",
            "goldbalance/getBalance" to """{"code":200,"data":{"1":"20.5","2":"abc","3":"0.001"}}""",
        )
        val balance = (repo.getBalance() as ApiResult.Success).data
        // A nowMoney of 12.34 yuan from the user profile becomes 1234 cents.
        assertEquals(Money(1234), balance.cashBalance)
        // Metal 2's weight "abc" cannot be read and is dropped. Gold's 20.5 g becomes 2050
        // centigrams, and the display keeps three decimals, so silver's 0.001 g still shows.
        assertEquals(setOf(MetalType.GOLD, MetalType.SILVER), balance.metalBalances.keys)
        assertEquals(2050L, balance.metalBalances.getValue(MetalType.GOLD).centigram)
        assertEquals(mapOf(MetalType.GOLD to "20.500", MetalType.SILVER to "0.001"), balance.metalDisplayGrams)
        assertEquals("7", requests.last().parameters["userId"])
    }

    @Test
    fun eachRecordTabIsReadFromItsEndpointAndMappedByItsRules() = runBlocking {
        signIn()
        // Each tab reads its own endpoint, except that the transaction and storage tabs both read
        // infobycondition and are told apart by query parameters.
        respond(
            "extract/record2" to """{"code":200,"data":{"page":1,"totalPage":2,"list":[
              {"id":0,"status":-1,"extractPrice":"100.00","failMsg":"卡号错误","mark":"招商银行",
               "successImage":"[\"a.png\",{\"url\":\"b.png\"}]","createTime":"t0"}]}}""",
            "recharge/list" to """{"code":200,"data":{"page":1,"totalPage":1,"list":[
              {"id":5,"price":"50","paid":0,"status":1,"rechargeType":"alipay_app_v2"},
              {"id":6,"price":"80","auditStatus":2,"rechargeType":"bank_transfer"}]}}""",
            "infobycondition" to """{"code":200,"data":{"page":1,"totalPage":1,"list":[
              {"title":"提现","number":"12.00","pm":0,"add_time":"t1","status":6,"weight":"+1.5","comeFor":""}]}}""",
        )
        val withdraw = (repo.getWalletRecords(WalletRecordTab.WITHDRAW) as ApiResult.Success).data
        // Page 1 of a totalPage of 2 leaves more to load.
        assertTrue(withdraw.hasMore)
        with(withdraw.items.single()) {
            assertEquals("withdraw:1:0:t0", key)
            assertEquals(-1, status)
            // Status -1 is shown as returned, with the server's failMsg as the reason.
            assertEquals("已退回", statusMessage)
            assertEquals("卡号错误", failMessage)
            // successImage is a JSON string that mixes plain URLs with objects holding a url, and
            // both forms yield a URL.
            assertEquals(listOf("a.png", "b.png"), transferImages)
        }
        assertEquals("7", requests.last().parameters["uid"])

        val (online, transfer) = (repo.getWalletRecords(WalletRecordTab.RECHARGE) as ApiResult.Success).data.items
        // The online record (paid 0, status 1) reports success and does not count as a requested
        // amount. The bank transfer with auditStatus 2 becomes status -1, rejected, and does count
        // as a requested amount.
        assertEquals(listOf(1, "充值成功", false), listOf(online.status, online.statusMessage, online.isRequestedRechargeAmount))
        assertEquals(listOf(-1, "充值驳回", true), listOf(transfer.status, transfer.statusMessage, transfer.isRequestedRechargeAmount))

        val transaction = (repo.getWalletRecords(WalletRecordTab.TRANSACTION) as ApiResult.Success).data.items.single()
        // pm 0 marks an outgoing amount, shown with a leading minus and a space.
        assertEquals("- 12.00", transaction.amount)
        assertEquals("t1", transaction.createTime)
        assertEquals("", transaction.statusMessage)
        // The transaction tab sends type 4 and no recordType.
        assertEquals("4", requests.last().parameters["type"])
        assertEquals(null, requests.last().parameters["recordType"])

        val storage = (repo.getWalletRecords(WalletRecordTab.STORAGE) as ApiResult.Success).data.items.single()
        // Under the storage tab, the same canned record is titled inbound, status 6 reads as
        // rejected, and the leading plus is dropped from the weight.
        assertEquals(listOf("入库", "驳回", "1.5"), listOf(storage.title, storage.statusMessage, storage.weight))
        assertEquals("6", requests.last().parameters["type"])
        // The storage tab sends type 6 with recordType inbound.
        assertEquals("inbound", requests.last().parameters["recordType"])
    }

    @Test
    fun unconfiguredPolicyRechargesThroughTheLegacyConfig() = runBlocking {
        // The scenes endpoint reports no configured policy, so the methods come from the legacy
        // config, and the failing yike scenes reply must not fail the whole call.
        respond(
            "mini-program/config/info" to """{"code":200,"data":{"lowest":"0","appRechargeAlipayEnabled":true,
              "appRechargeAlipayCode":"c","appRechargeAlipayFeeRate":"0.6","bankCardList":"not json",
              "alipayList":"[{\"id\":\"a1\",\"account\":\"hidden\",\"isShow\":false},{\"id\":\"a2\",\"account\":\"pay@x\"}]"}}""",
            "payment/scenes" to """{"code":200,"data":{"policyConfigured":false}}""",
            "payment/yike/scenes" to """{"code":500,"message":"down"}""",
        )
        val config = (repo.getRechargeConfig() as ApiResult.Success).data
        // The methods come out in this order, with Alipay transfer as the default.
        assertEquals(
            listOf(RechargeMethod.ALIPAY_TRANSFER, RechargeMethod.BANK_TRANSFER, RechargeMethod.ALIPAY_DIRECT),
            config.availableMethods,
        )
        assertEquals(RechargeMethod.ALIPAY_TRANSFER, config.defaultMethod)
        // The account with isShow false is hidden, and a bankCardList that does not parse yields
        // no bank accounts.
        assertEquals(listOf("pay@x"), config.alipayAccounts.map { it.account })
        assertTrue(config.bankAccounts.isEmpty())
        // A lowest of 0 still gives a minimum of 10000 cents (100 yuan), the same floor that
        // buyMetal enforces in the write checks.
        assertEquals(Money(10_000), config.minimumAmount)
        assertEquals(0.6, config.directAlipayFeeRatePercent, 0.0)
        // Without a configured policy, scene accounts are never requested.
        assertFalse(requests.any { it.encodedPath.endsWith("scene-accounts") })
    }

    @Test
    fun configuredSceneGivesItsMethodsAndAccountsAndAFailingLegacyConfigStopsFirst() = runBlocking {
        respond(
            "mini-program/config/info" to """{"code":200,"data":{"lowest":"200"}}""",
            "payment/scenes" to """{"code":200,"data":{"policyConfigured":true,"scenes":[{"sceneKey":"balanceRecharge","methods":[
              {"code":"ALIPAY_DIRECT","availability":"AVAILABLE","enabled":true,"defaultMethod":true},
              {"code":"BANK_TRANSFER","availability":"AVAILABLE","enabled":true}]}]}}""",
            "payment/scene-accounts" to """{"code":200,"data":{"sceneKey":"balanceRecharge","methods":[
              {"code":"BANK_TRANSFER","accountRef":"r1","cardNumber":"6222","bankName":"招商银行","username":"金店"}]}}""",
        )
        val config = (repo.getRechargeConfig() as ApiResult.Success).data
        // Direct Alipay needs the legacy switch, so the default falls to the remaining method.
        assertEquals(listOf(RechargeMethod.BANK_TRANSFER), config.availableMethods)
        assertEquals(RechargeMethod.BANK_TRANSFER, config.defaultMethod)
        // Bank accounts come from scene-accounts and keep their accountRef.
        assertEquals(listOf("r1:6222"), config.bankAccounts.map { "${it.accountRef}:${it.number}" })
        // A lowest of 200 yuan becomes 20000 cents.
        assertEquals(Money(20_000), config.minimumAmount)
        // With a configured policy, the yike scenes endpoint is not called.
        assertFalse(requests.any { it.encodedPath.endsWith("yike/scenes") })

        requests.clear()
        respond("mini-program/config/info" to """{"code":500,"message":"配置不可用"}""")
        // When the legacy config fails, its error is returned unchanged. Only one request is made,
        // so the legacy config is fetched before the scenes.
        assertEquals(ApiResult.Error(500, "配置不可用"), repo.getRechargeConfig())
        assertEquals(1, requests.size)
    }

    @Test
    fun walletWritesAreCheckedBeforeAnyRequest() = runBlocking {
        val bank = RechargeAccount(accountRef = "r1", method = RechargeMethod.BANK_TRANSFER)
        val alipayAccount = UserAccount(id = 1L, type = "alipay", name = "王", number = "pay@x", bankName = null)
        // Each call has one bad input. 1.2345 has four decimals, 12345a is not six digits, and the
        // phone number has a leading space. An Alipay transfer names a bank account. 101 cents
        // would arrive from a withdrawal of 100, and 600 exceeds the 500 available. 9999 cents is
        // under 100 yuan, and 99 hundredths of a gram is under 1 g.
        val checks = listOf(
            repo.sellMaterial(MetalType.GOLD, "1.2345", Money(100), "123456") to "出售克重最多三位小数",
            repo.sellMaterial(MetalType.GOLD, "1.5", Money(100), "12345a") to "请输入6位支付密码",
            repo.transferMaterial(MetalType.GOLD, "2", " 13800000000", "王") to "请输入正确的手机号",
            repo.submitRechargeTransfer(RechargeMethod.ALIPAY_TRANSFER, Money(100), "N1", "u.png", bank) to "充值方式与收款账户不匹配",
            repo.withdraw(Money(100), Money(101), Money(500), alipayAccount) to "实际到账金额无效",
            repo.withdraw(Money(600), Money(600), Money(500), alipayAccount) to "提现金额不能超过可用余额",
            repo.buyMetal(Money(9_999), MetalType.GOLD) to "最低充值金额为 100 元",
            repo.exchangeMetal(99L, MetalType.GOLD) to "最低兑换重量为 1g",
        )
        checks.forEach { (result, message) -> assertEquals(ApiResult.Error(400, message), result) }
        assertTrue(requests.isEmpty())
    }

    @Test
    fun requestBodiesFollowTheAccountTypeAndServerRejectionsKeepTheirMessage() = runBlocking {
        respond(
            "extract/cash" to """{"code":200}""",
            "user/account/save" to """{"code":200}""",
            "metal/exchange2" to """{"code":200}""",
            "user/recharge/alipay-transfer" to """{"code":500,"message":"该转账订单号已提交"}""",
        )
        val card = UserAccount(1L, "bank", "王", "6222", "招商银行", bankProvince = "广东", bankCity = "深圳", bankBranch = "南山支行")
        // Withdraws 10000 cents to a bank card, with 9800 arriving and a couponId of 0.
        assertEquals(ApiResult.Success(Unit), repo.withdraw(Money(10_000), Money(9_800), Money(50_000), card, couponId = 0L))
        val cash = bodies.getValue("extract/cash")
        assertEquals("bank", cash.str("extractType"))
        // Amounts go out in yuan with two decimals.
        assertEquals(listOf("100.00", "98.00"), listOf(cash.str("money"), cash.str("amount")))
        // The card number goes in cardum, and the address joins province, city and branch with
        // spaces.
        assertEquals(listOf("6222", "广东 深圳 南山支行"), listOf(cash.str("cardum"), cash.str("bankAddress")))
        // A bank withdrawal sends no alipayCode, and a couponId of 0 is left out.
        assertFalse("alipayCode" in cash || "couponId" in cash)

        repo.saveAccount("alipay", "王", "pay@x", "招商银行", isDefault = true, bankProvince = "广东")
        val saved = bodies.getValue("user/account/save")
        // An alipay account is sent as accountType 2, and isDefault true is sent as 1.
        assertEquals(listOf("2", "1"), listOf(saved.str("accountType"), saved.str("isDefault")))
        // Bank fields are omitted for an Alipay account, and a new account carries no id.
        assertFalse("bankName" in saved || "bankProvince" in saved || "id" in saved)

        repo.exchangeMetal(250L, MetalType.SILVER)
        // The 250 argument goes out as weight 2, whole hundreds with the remainder cut off, and
        // silver goes out as metalType 3.
        assertEquals(listOf("2", "3"), bodies.getValue("metal/exchange2").let { listOf(it.str("weight"), it.str("metalType")) })

        val alipay = RechargeAccount(accountRef = "r9", method = RechargeMethod.ALIPAY_TRANSFER)
        val result = repo.submitRechargeTransfer(RechargeMethod.ALIPAY_TRANSFER, Money(12_345), " N1 ", "u.png", alipay)
        // The server's rejection keeps its code and message.
        assertEquals(ApiResult.Error(500, "该转账订单号已提交"), result)
        val transfer = bodies.getValue("user/recharge/alipay-transfer")
        // 12345 cents becomes 123.45, the account's ref is sent, and the order number is trimmed
        // of its spaces.
        assertEquals(listOf("123.45", "r9", "N1"), listOf(transfer.str("price"), transfer.str("accountRef"), transfer.str("orderNo")))
    }

    /**
     * Returns a primitive's content whether it was sent as a JSON string or a number, so text and
     * numeric fields compare alike. A missing or non-primitive key gives null.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.content
}
