/*
 * Checks how the message, coupon and withdraw repositories turn server JSON into domain results
 * and errors, and which inputs they refuse without calling the server. Each test builds a
 * repository over a MockEngine client that picks its reply by request path. The test then reads
 * the recorded URLs and the session-expiry counter. JUnit creates a new instance for each test, so
 * both the URL list and the counter start empty.
 */
package com.garderex.userapp.data

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.SessionExpiredNotifier
import com.garderex.userapp.core.network.TokenProvider
import com.garderex.userapp.core.network.configureHttpClient
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.CouponApiImpl
import com.garderex.userapp.data.remote.api.MessageAuditApiImpl
import com.garderex.userapp.data.remote.api.WithdrawApiImpl
import com.garderex.userapp.data.remote.api.extractGoldQuotePassportToken
import com.garderex.userapp.data.repository.CouponRepositoryImpl
import com.garderex.userapp.data.repository.MessageNoticeRepositoryImpl
import com.garderex.userapp.data.repository.WithdrawRepositoryImpl
import com.garderex.userapp.domain.model.CouponStatus
import com.garderex.userapp.domain.model.MessageNoticeType
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PickupOrderRequest
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.headersOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Mapping and error rules of the data repositories, through the app's own client configuration
 * (configureHttpClient) over Ktor's MockEngine: each test answers the paths the repository calls.
 */
class DataRepositoryRulesTest {
    /**
     * Every URL the mock engine receives, in order. Tests call single() or isEmpty() on it to
     * prove that exactly one request, or none, was made.
     */
    private val requests = mutableListOf<Url>()
    /**
     * Counts calls to the session-expired notifier. The error tests expect 0 after a plain
     * business failure and 1 after the expiry code.
     */
    private var expired = 0

    /**
     * The answer lambda gets only the encoded path, so a test can return one fixed reply or branch
     * on the endpoint. Every reply carries a JSON content type so the client's JSON handling reads
     * it.
     */
    private fun client(answer: (path: String) -> String): HttpClient = configureHttpClient(
        HttpClient(MockEngine { request ->
            requests += request.url
            respond(answer(request.url.encodedPath), headers = headersOf(HttpHeaders.ContentType, "application/json"))
        }),
        tokenProvider = object : TokenProvider { override fun accessToken() = "token-1" },
        sessionExpiredNotifier = object : SessionExpiredNotifier { override suspend fun onSessionExpired() { expired++ } },
        appApiVersion = "test",
    )

    /**
     * All three dispatchers are Unconfined, so whichever one a repository switches to, its work
     * starts on the runBlocking thread and the test needs no scheduler.
     */
    private val dispatchers = object : DispatcherProvider {
        override val main = Dispatchers.Unconfined
        override val io = Dispatchers.Unconfined
        override val default = Dispatchers.Unconfined
    }

    @Test
    fun unreadCountsAreReadByNoticeTypeCodeWithReviewsUnderFour() = runBlocking {
        // The keys are notice type codes: 1 is comment, 2 is like and 4 is audit (reviews). Code 3
        // is absent, so follow reads 0, and the total is 3 + 5 + 0 + 2 = 10.
        val repo = MessageNoticeRepositoryImpl(MessageAuditApiImpl(client {
            """{"code":200,"data":{"1":3,"2":5,"4":2}}"""
        }), dispatchers)
        val counts = (repo.getUnreadCounts(7L) as ApiResult.Success).data
        assertEquals(listOf(3L, 5L, 0L, 2L), listOf(counts.comment, counts.like, counts.follow, counts.audit))
        assertEquals(10L, counts.total)
        assertTrue(requests.single().encodedPath.endsWith("user/message/unread"))
        // The user id goes out as the uid query parameter, not in the path.
        assertEquals("7", requests.single().parameters["uid"])
    }

    @Test
    fun noticeContentIsDecodedFromItsJsonAndUnreadableContentKeepsTheRecordName() = runBlocking {
        // The first record's content is itself a JSON string that carries the sender and the book.
        // The second record holds text that does not parse.
        val repo = MessageNoticeRepositoryImpl(MessageAuditApiImpl(client {
            """{"code":200,"data":{"total":2,"list":[
              {"id":1,"nickName":"rec","createTime":"t1","content":"{\"nickname\":\"Ann\",\"content\":\"nice\",\"isReplyBook\":false,\"bookId\":9}"},
              {"id":2,"nickName":"rec2","content":"not json"}]}}"""
        }), dispatchers)
        val page = (repo.getMessages(MessageNoticeType.COMMENT, 1, 20) as ApiResult.Success).data
        assertEquals(2, page.total)
        val (first, second) = page.items
        assertEquals("Ann", first.nickname)
        assertEquals("nice", first.content)
        assertEquals(9L, first.bookId)
        assertEquals("回复了你的评论", first.description)
        // When content cannot be decoded, the nickname falls back to the record's own nickName and
        // content stays null, while the description still follows the COMMENT type.
        assertEquals("rec2", second.nickname)
        assertNull(second.content)
        assertEquals("评论了你的作品", second.description)
        // COMMENT is sent as type 1, the same code that keys comment counts in the unread test.
        assertEquals("1", requests.single().parameters["type"])
    }

    @Test
    fun businessFailureCarriesTheServersCodeAndMessage() = runBlocking {
        // A non-success code with a message becomes an Error that holds exactly that code and
        // message, and it leaves the session notifier untouched.
        val repo = CouponRepositoryImpl(CouponApiImpl(client { """{"code":500123,"message":"优惠券已领完"}""" }), dispatchers)
        assertEquals(ApiResult.Error(500123, "优惠券已领完"), repo.getUserCoupons(CouponStatus.AVAILABLE))
        assertEquals(0, expired)
    }

    @Test
    fun expiredSessionCodeNotifiesAndBecomesA401Error() = runBlocking {
        // Code 410001 is treated as an expired session: the notifier fires once and the result is
        // reported as 401, whatever message the server sent.
        val repo = CouponRepositoryImpl(CouponApiImpl(client { """{"code":410001,"message":"token expired"}""" }), dispatchers)
        val result = repo.getUserCoupons(CouponStatus.USED)
        assertEquals(401, (result as ApiResult.Error).code)
        assertEquals(1, expired)
    }

    @Test
    fun withdrawOrderPagesFollowTheServerTotalAndDropIncompleteRecords() = runBlocking {
        // The second record has no orderNo, so it is dropped instead of being mapped with an empty
        // order number.
        val repo = WithdrawRepositoryImpl(WithdrawApiImpl(client {
            """{"code":200,"data":{"total":45,"current":2,"records":[
              {"id":1,"orderNo":"W1","metalType":1,"plateWeight":"12.5","deliveryType":2,"status":"3"},
              {"id":2,"metalType":1,"plateWeight":"3"}]}}"""
        }), dispatchers)
        val page = (repo.getOrdersPage(2, 20) as ApiResult.Success).data
        assertEquals(listOf("W1"), page.items.map { it.orderNo })
        // A plateWeight of "12.5" grams becomes 1250 centigrams.
        assertEquals(1250L, page.items.single().weight.centigram)
        // With 45 records at 20 per page, page 2 reaches 40, short of 45, so more remain. Page 3
        // reaches 60, so it is the last page.
        assertTrue(page.hasMore)
        assertEquals(45, page.total)
        assertEquals(2, page.page)
        val last = (repo.getOrdersPage(3, 20) as ApiResult.Success).data
        assertFalse(last.hasMore)
    }

    @Test
    fun pickupOrderIsCheckedBeforeAnyRequest() = runBlocking {
        // Any request would throw inside the engine, so the repository must reject these orders on
        // its own.
        val repo = WithdrawRepositoryImpl(WithdrawApiImpl(client { error("no request expected") }), dispatchers)
        val request = PickupOrderRequest(
            reservationId = 5L,
            metalType = 1,
            plateWeight = "2.5",
            deliveryType = 2,
            paymentMethod = PaymentMethodCode.BALANCE,
            receiverName = "王",
            receiverPhone = "12345",
        )
        assertEquals(ApiResult.Error(400, "请输入正确的提货人手机号"), repo.createPickupOrder(request))
        // The copy keeps the bad phone number, yet the weight message is returned, so the weight
        // is checked before the phone.
        assertEquals(ApiResult.Error(400, "预约克重无效"), repo.createPickupOrder(request.copy(plateWeight = "0")))
        assertTrue(requests.isEmpty())
    }

    @Test
    fun quotePassportTokenIsFoundInDataOrRootAndRejectedOnAFailingCode() {
        // A blank token is skipped in favour of wsToken, and code 0 counts as success just as 200
        // does.
        assertEquals("x", extractGoldQuotePassportToken("""{"code":0,"data":{"token":" ","wsToken":"x"}}"""))
        assertEquals("t", extractGoldQuotePassportToken("""{"code":200,"access_token":"t"}"""))
        // A failing code rejects the reply even when it holds a token, and text that is not JSON
        // gives null instead of throwing.
        assertNull(extractGoldQuotePassportToken("""{"code":500,"data":{"token":"t"}}"""))
        assertNull(extractGoldQuotePassportToken("not json"))
    }
}
