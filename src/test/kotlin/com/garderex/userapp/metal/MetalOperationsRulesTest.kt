package com.garderex.userapp.metal

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.data.remote.api.CheckoutShippingOption
import com.garderex.userapp.domain.model.MaterialReservation
import com.garderex.userapp.feature.wallet.GoldBarInventoryItem
import com.garderex.userapp.feature.wallet.PickupCheckoutState
import com.garderex.userapp.feature.wallet.afterReservationPageLoaded
import com.garderex.userapp.feature.wallet.calculateMetalExchangeFee
import com.garderex.userapp.feature.wallet.calculatePickupFreight
import com.garderex.userapp.feature.wallet.calculatePickupProcessingFee
import com.garderex.userapp.feature.wallet.canOpenPickupCheckout
import com.garderex.userapp.feature.wallet.finalPayable
import com.garderex.userapp.feature.wallet.hasSufficientPickupBalance
import com.garderex.userapp.feature.wallet.isGoldBarOnlySelectionComplete
import com.garderex.userapp.feature.wallet.shippingBlockReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules metal exchange prices its reservation by, and the pickup checkout prices and gates its payment by. */
class MetalOperationsRulesTest {
    private fun reservation(id: Long) = MaterialReservation(id, "2026-12-20", 1, "10", 1, null, "")

    private val bars = listOf(GoldBarInventoryItem(1, "10g金条", 10.0, stock = 2, feePerGram = 12.0))

    @Test
    fun exchangeFeeChargesBarsAtTheirRateAndTheRestAsPlate() {
        // One 10 g bar at 12.00 a gram and 15 g of plate at 8.00: 120.00 + 120.00.
        assertEquals(Money.ofFen(24_000), calculateMetalExchangeFee("25", "8.00", bars, mapOf(1L to 1)))
        assertEquals(Money.ofFen(20_000), calculateMetalExchangeFee("25", "8.00", bars, emptyMap()))
        // Bars heavier than the weight reserved can't be priced.
        assertTrue(runCatching { calculateMetalExchangeFee("15", "8.00", bars, mapOf(1L to 2)) }.isFailure)
    }

    @Test
    fun goldBarOnlyExchangeNeedsBarsInStockMakingUpTheWholeWeight() {
        assertTrue(isGoldBarOnlySelectionComplete(20.0, mapOf(1L to 2), bars))
        assertFalse(isGoldBarOnlySelectionComplete(25.0, mapOf(1L to 2), bars))
        assertFalse(isGoldBarOnlySelectionComplete(30.0, mapOf(1L to 3), bars))
        assertFalse(isGoldBarOnlySelectionComplete(10.0, mapOf(9L to 1), bars))
    }

    @Test
    fun processingFeeIsThePerGramFeeTimesTheWeightInMilligramsAndRejectsABadWeight() {
        // 2.50 yuan a gram for 1.5 g: 3.75 yuan; digits past milligrams are dropped.
        assertEquals(Money.ofFen(375), calculatePickupProcessingFee(Money.ofFen(250), "1.5"))
        assertEquals(Money.ofFen(3086), calculatePickupProcessingFee(Money.ofFen(250), "12.3456"))
        assertEquals(Money.ofFen(0), calculatePickupProcessingFee(Money.ofFen(0), "3"))
        listOf("", "-1", "1.2.3", "1e3", "0.0004").forEach { weight ->
            assertTrue(weight, runCatching { calculatePickupProcessingFee(Money.ofFen(250), weight) }.isFailure)
        }
    }

    @Test
    fun freightIsChargedOnlyForExpressDeliveryAndHalvedRoundingUpForSvip() {
        assertEquals(Money.ofFen(1500), calculatePickupFreight(1, 2, isSvip = false))
        assertEquals(Money.ofFen(750), calculatePickupFreight(1, 2, isSvip = true))
        assertEquals(Money.ofFen(1200), calculatePickupFreight(1, 3, isSvip = true))
        assertEquals(Money.ofFen(0), calculatePickupFreight(2, 3, isSvip = false))
    }

    @Test
    fun payableHasAOneFenFloorAndTheBalanceMustCoverIt() {
        assertEquals("0.01", PickupCheckoutState().finalPayable())
        val state = PickupCheckoutState(processingFee = Money.ofFen(375), freightFee = Money.ofFen(1500))
        assertEquals("18.75", state.finalPayable())
        assertTrue(hasSufficientPickupBalance("18.75", state.finalPayable()))
        assertFalse(hasSufficientPickupBalance("18.74", state.finalPayable()))
        assertFalse(hasSufficientPickupBalance("abc", state.finalPayable()))
    }

    @Test
    fun expressDeliveryIsBlockedUntilTheChosenCourierIsAmongTheLoadedOptions() {
        val sf = CheckoutShippingOption(2, "顺丰陆运", "15.00", "15.00")
        assertEquals("正在查询运费", PickupCheckoutState(shippingLoading = true).shippingBlockReason)
        assertEquals("暂无可用快递方式", PickupCheckoutState(expressCompany = 3, shippingOptions = listOf(sf)).shippingBlockReason)
        assertNull(PickupCheckoutState(expressCompany = 2, shippingOptions = listOf(sf)).shippingBlockReason)
        // Store pickup needs no courier.
        assertNull(PickupCheckoutState(deliveryType = 2, shippingLoading = true).shippingBlockReason)
        assertTrue(canOpenPickupCheckout("CREATE_ORDER"))
        assertFalse(canOpenPickupCheckout("VIEW_ORDER"))
    }

    @Test
    fun aLaterReservationPageAppendsWithoutRepeatsAndItsFailureKeepsTheRows() {
        val first = PickupCheckoutState().afterReservationPageLoaded(
            ApiResult.Success(PageResult(listOf(reservation(1), reservation(2)), 1, 2, hasMore = true)), append = false,
        )
        val second = first.afterReservationPageLoaded(
            ApiResult.Success(PageResult(listOf(reservation(2), reservation(3)), 2, 2, hasMore = false)), append = true,
        )
        assertEquals(listOf(1L, 2L, 3L), second.reservations.map { it.id })
        assertFalse(second.reservationsHasMore)
        val failed = first.afterReservationPageLoaded(ApiResult.Error(500, "服务繁忙"), append = true)
        assertEquals(listOf(1L, 2L), failed.reservations.map { it.id })
        assertEquals("服务繁忙", failed.reservationsLoadMoreError)
        assertNull(failed.reservationsError)
    }
}
