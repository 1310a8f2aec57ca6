/*
 * Calls the top-up's parsing, shortfall and quote functions directly. For the v2 case it drives a
 * real GoldQuoteWsClient, feeding it JSON packets through parsePacket instead of a socket. That
 * client's HTTP engine answers every request with 503, its clock is a variable the test owns, and
 * all its dispatchers are Unconfined.
 */
package com.garderex.userapp.feature.materialtopup

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.domain.model.LevelBenefits
import com.garderex.userapp.domain.model.MetalType
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * The weight and price rules the material top-up rests on: exact gram parsing, the missing weight
 * against the balance, the net sell price from a legacy quote with level benefits, and the final
 * price a v2 quote gives only while it is usable.
 */
class MaterialTopUpRulesTest {
    private val dispatchers = object : DispatcherProvider {
        override val main = Dispatchers.Unconfined
        override val io = Dispatchers.Unconfined
        override val default = Dispatchers.Unconfined
    }

    @Test
    fun gramsAreParsedExactlyToSixDecimalsAndTheShortfallNeverGoesBelowZero() {
        // Parsing accepts an exponent: "1.25e1" is 12.5 g, which is 12,500,000 units of a
        // millionth of a gram.
        assertEquals(12_500_000L, materialWeightUnits("1.25e1"))
        // 0.000001 g is one unit; a seventh decimal or a negative weight throws rather than being
        // rounded.
        assertEquals(1L, materialWeightUnits("0.000001"))
        assertThrows(IllegalArgumentException::class.java) { materialWeightUnits("0.0000001") }
        assertThrows(IllegalArgumentException::class.java) { materialWeightUnits("-1") }
        // Two 10 g bars against 12.345 g in the account leave 7.655 g to top up.
        assertEquals("7.655", materialWeightText(materialMissingWeight("10", 2, "12.345")))
        // One 10 g bar against 12.345 g is already covered, so the shortfall is clamped to 0 and
        // never goes negative.
        assertEquals(0L, materialMissingWeight("10", 1, "12.345"))
        // A zero bar weight throws.
        assertThrows(IllegalArgumentException::class.java) { materialMissingWeight("0", 1, "1") }
    }

    @Test
    fun aLegacyQuoteTakesTheLevelAdjustmentLessTheMaterialFeeAndNeverGoesBelowZero() {
        // Gold's sell adjustment is 1.5, and buy is 4.0.
        val benefits = LevelBenefits(
            buy = 4.0, sold = 0.0, silverSold = 0.0, isOpen = true,
            sellAdjust = mapOf(MetalType.GOLD to 1.5), buyAdjust = emptyMap(),
        )
        val quote = computeMaterialSellQuote(MetalType.GOLD, 600.0, benefits)
        // 597.5 is 600 plus the 1.5 adjustment less 4.0.
        assertEquals(597.5, quote.priceYuan, 0.0)
        // 597.5 yuan is locked as 59,750 fen.
        assertEquals(Money.ofFen(59_750), quote.lockedPrice)
        // Silver has no adjustment, and 3.0 less 4.0 would be negative, so the price is clamped to
        // 0.
        assertEquals(0.0, computeMaterialSellQuote(MetalType.SILVER, 3.0, benefits).priceYuan, 0.0)
    }

    @Test
    fun aV2QuoteGivesItsFinalBuyPriceOnlyWhileUsable() = runBlocking {
        // The quote's expiresAt lies far past this clock, so the quote is never expired here.
        var clock = java.time.Instant.parse("2026-12-18T08:00:00Z").toEpochMilli()
        // Every HTTP call fails with 503, so only packets fed in by hand can supply quotes.
        val http = HttpClient(MockEngine { respondError(HttpStatusCode.ServiceUnavailable) })
        val ws = GoldQuoteWsClient(
            wsHttpClient = http,
            dispatchers = dispatchers,
            lifecycleState = MutableStateFlow(AppLifecycleState.UNKNOWN),
            now = { clock },
        )
        ws.parsePacket(
            """{"code":200,"data":{"metalType":1,"metalCode":"gold","quoteId":"Q1","available":1,"baseSellPrice":"",
               "finalBuyPrice":"612.34","finalRecyclePrice":"598.00","expiresAt":"2099-01-01T00:00:00Z"}}""",
        )
        // With both other sources null, the resolver takes the v2 final buy price: the price, the
        // raw price and the locked fen all equal 612.34, with no level adjustment.
        val quote = resolveMaterialTopUpQuote(MetalType.GOLD, ws, null, null)!!
        assertEquals(612.34, quote.priceYuan, 0.0)
        assertEquals(612.34, quote.rawPriceYuan, 0.0)
        assertEquals(Money.ofFen(61_234), quote.lockedPrice)
        // A price that binary floating point can't hold exactly is locked at the fen shown too.
        ws.parsePacket(
            """{"code":200,"data":{"metalType":1,"metalCode":"gold","quoteId":"Q1","available":1,"baseSellPrice":"",
               "finalBuyPrice":"620.30","finalRecyclePrice":"598.00","expiresAt":"2099-01-01T00:00:00Z"}}""",
        )
        // 620.30 is locked at exactly 62,030 fen.
        assertEquals(Money.ofFen(62_030), resolveMaterialTopUpQuote(MetalType.GOLD, ws, null, null)!!.lockedPrice)

        // Marking the quotes unavailable makes the resolver return null, even though the quote has
        // not expired.
        ws.markCurrentQuotesUnavailable("实时行情暂不可用")
        assertNull(resolveMaterialTopUpQuote(MetalType.GOLD, ws, null, null))
    }
}
