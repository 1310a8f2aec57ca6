/*
 * Tests the product search history, kept in a map-backed storage, along with parsing landing
 * routes, taking a pending landing only once, and checking and pruning the shop filter. The
 * landing holder is called on its type, so its pending value is shared state. Its test ends with
 * that value taken, so nothing is left pending.
 */
package com.garderex.userapp.shop

import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.domain.model.ShopFilterGroup
import com.garderex.userapp.domain.model.ShopFilterOption
import com.garderex.userapp.domain.model.ShopFilters
import com.garderex.userapp.feature.main.MainLandingHolder
import com.garderex.userapp.feature.main.MainLandingRequest
import com.garderex.userapp.feature.product.ProductSearchHistoryStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

// The shopping rules: the search history's limit and blank words, the main screen's landing
// requests, and the catalogue filter's fee range and the groups it keeps.
class ShoppingRulesTest {
    /**
     * Stores every value in one map. Each getter casts with `as T?`, so a missing key gives null
     * and a value of another type throws.
     */
    private class MemoryStorage : KeyValueStorage {
        val values = mutableMapOf<String, Any>()
        override fun putString(key: String, value: String) { values[key] = value }
        override fun getString(key: String) = values[key] as String?
        override fun putLong(key: String, value: Long) { values[key] = value }
        override fun getLong(key: String) = values[key] as Long?
        override fun putBoolean(key: String, value: Boolean) { values[key] = value }
        override fun getBoolean(key: String) = values[key] as Boolean?
        override fun remove(key: String) { values.remove(key) }
        override fun clear() = values.clear()
    }

    @Test
    fun searchHistoryKeepsTheTenNewestWordsOnceEachAndIgnoresBlankOnes() {
        val store = ProductSearchHistoryStore(MemoryStorage())
        (1..12).forEach { store.add("词$it") }
        store.add(" 词5 ")
        // After words 1 to 12, the ten newest are 12 down to 3. The trimmed " 词5 " moves 词5 to the
        // front instead of adding it again, and the list stays at ten.
        assertEquals(listOf("词5") + (12 downTo 6).map { "词$it" } + listOf("词4", "词3"), store.load())
        // `add` returns the list, and a blank word leaves it unchanged.
        assertEquals(store.load(), store.add("   "))
    }

    @Test
    fun aLandingRouteNamesAKnownSectionOrNothing() {
        assertEquals(MainLandingRequest.FLASH_SALE, MainLandingRequest.fromPendingAuthRoute(MainLandingRequest.FLASH_SALE.pendingAuthRoute()))
        // An unknown number, a non-number and an unrelated route all give null.
        assertNull(MainLandingRequest.fromPendingAuthRoute("pending_main_landing/9"))
        assertNull(MainLandingRequest.fromPendingAuthRoute("pending_main_landing/x"))
        assertNull(MainLandingRequest.fromPendingAuthRoute("order"))
    }

    @Test
    fun aRejectedLandingStaysPendingUntilTakenOnce() {
        MainLandingHolder.set(MainLandingRequest.LIVE)
        // A landing that fails the predicate stays pending. A matching one is returned and
        // removed, so the next `consume` finds nothing.
        assertNull(MainLandingHolder.consumeIf { it == MainLandingRequest.SHOPPING })
        assertEquals(MainLandingRequest.LIVE, MainLandingHolder.consumeIf { it == MainLandingRequest.LIVE })
        assertNull(MainLandingHolder.consume())
    }

    @Test
    fun feeRangeMustParseAndBeOrdered() {
        // A leading or trailing dot still parses, a dot alone does not, and a minimum above the
        // maximum is reported.
        assertNull(ShopFilters(minFee = ".5", maxFee = "12.").feeError)
        assertEquals("请输入有效工费", ShopFilters(minFee = ".").feeError)
        assertEquals("最低工费不能高于最高工费", ShopFilters(minFee = "5.", maxFee = "3").feeError)
    }

    @Test
    fun filtersKeepOnlyOfferedChoicesAndFeesOnlyWithAFeeGroup() {
        val filters = ShopFilters(choices = setOf(101, 999), minFee = "1", maxFee = "9")
        val choice = ShopFilterGroup(1, "计价方式", "choice", listOf(ShopFilterOption(101, "按克计价")), "pricing")
        // Option 999 is not offered by the group, so it is dropped. Without a fee group the fee
        // bounds are cleared as well.
        assertEquals(ShopFilters(choices = setOf(101)), filters.withAvailableGroups(listOf(choice)))
        val fee = ShopFilterGroup(2, "工费", "fee", emptyList(), "fee")
        // When a fee group is offered, both fee bounds are kept.
        assertEquals(ShopFilters(setOf(101), "1", "9"), filters.withAvailableGroups(listOf(choice, fee)))
    }
}
