/*
 * Draws one row of a lazy list of flash-sale orders. It reads and casts the entry at the row
 * index, then builds two no-argument click actions, one to pay and one to open the detail. Each
 * action is cached in the composer's remembered slots, so the same object is reused until its
 * callback or the order changes. The card receives both cached actions plus the customer-service
 * callback as is. The same scope and index change bits as in the other row renderers decide
 * whether the row body runs at all.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.garderex.userapp.domain.model.FlashSaleOrder

/**
 * onPay takes prodOrderNo then orderId, and FlashSalePayAction passes them in that order.
 */
internal class FlashSaleItemContent(
    private val items: List<Any>,
    private val onPay: Function2<String, String, Unit>,
    private val onOpenDetail: Function1<FlashSaleOrder, Unit>,
    private val onCustomerService: Function0<Unit>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        it: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ): Unit {
      sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
      var localChanged = `$changed`
      // Probe the scope and index only when the caller has not already reported their state
      if (`$changed` and 6 == 0) {
          localChanged = localChanged or
              if (`$composer`.changed(value = scope)) {
                  4
              } else {
                  2
              }
      }
      // Index bits use mask 0x30: 32 when the index changed, 16 when it is the same.
      if (`$changed` and 0x30 == 0) {
          localChanged = localChanged or
              if (`$composer`.changed(value = it)) {
                  32
              } else {
                  16
              }
      }
      // The first argument is false only when the masked flags equal 146, meaning bits 2, 16 and
      // 128 are set and bit 1 is clear; otherwise the row body runs.
      if (`$composer`.shouldExecute(localChanged and 0x93 != 146, localChanged and 1)) {
          if (isTraceInProgress()) {
              traceEventStart(802480018,
                              localChanged,
                              -1,
                              "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
          }
          // Throws if the index is out of range or the entry is not a FlashSaleOrder.
          val order: FlashSaleOrder = items[it] as FlashSaleOrder
          `$composer`.startReplaceGroup(key = 552127112)
          sourceInformation(`$composer`,
                            "CN(order)*387@15776L43,388@15856L23,385@15692L265:OrderCenterPanels.kt#96y0sr")
          // Each rememberedValue call reads the next slot in this group, so the pay block must
          // stay ahead of the detail block or each would pick up the other's cached action.
          val payCallback: Function2<String, String, Unit> = onPay
          sourceInformationMarkerStart(`$composer`, -952018307, "CC(remember):OrderCenterPanels.kt#9igjgp")
          // changed compares the callback, and changedInstance compares the order by identity;
          // either one forces a rebuild. Example: a recomposition with the same onPay and the same
          // order object reuses the stored FlashSalePayAction.
          val invalid: Boolean = `$composer`.changed(value = payCallback) or
              `$composer`.changedInstance(value = order)
          var rememberedPay: Any? = `$composer`.rememberedValue()
          // Empty means the slot has never been filled, as on the row's first composition.
          if (invalid || rememberedPay === Composer.Companion.Empty) {
              val value: FlashSalePayAction = FlashSalePayAction(onPay, order)
              `$composer`.updateRememberedValue(value = value)
              rememberedPay = value
          }
          // The cast holds because this slot only ever receives a FlashSalePayAction.
          val payClick: Function0<Unit> = rememberedPay as Function0<Unit>
          sourceInformationMarkerEnd(`$composer`)
          val detailCallback: Function1<FlashSaleOrder, Unit> = onOpenDetail
          sourceInformationMarkerStart(`$composer`, -952015767, "CC(remember):OrderCenterPanels.kt#9igjgp")
          // The detail action follows the same rule: a changed onOpenDetail or a different order
          // instance replaces it.
          val invalidDetail: Boolean = `$composer`.changed(value = detailCallback) or
              `$composer`.changedInstance(value = order)
          var rememberedDetail: Any? = `$composer`.rememberedValue()
          if (invalidDetail || rememberedDetail === Composer.Companion.Empty) {
              val detailValue: FlashSaleDetailAction = FlashSaleDetailAction(onOpenDetail, order)
              `$composer`.updateRememberedValue(value = detailValue)
              rememberedDetail = detailValue
          }
          val detailClick: Function0<Unit> = rememberedDetail as Function0<Unit>
          sourceInformationMarkerEnd(`$composer`)
          // onCustomerService goes straight through without caching, since it does not depend on
          // the order.
          FlashSaleCenterCard(order,
                              payClick,
                              detailClick,
                              onCustomerService,
                              `$composer`,
                              FlashSaleOrder.`$stable`)
          `$composer`.endReplaceGroup()
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          // Skipped rows keep the content drawn on their last run.
          `$composer`.skipToGroupEnd()
      }
    }
}
