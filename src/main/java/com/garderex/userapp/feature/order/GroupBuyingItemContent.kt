/*
 * Draws one row of a lazy list of group-buying orders. It reads the entry at the row index from
 * the shared items list, casts it to GroupBuyingCenterOrder and passes it to GroupBuyingCenterCard
 * with the detail and confirm callbacks unchanged. Change bits for scope and index, taken from the
 * caller or probed here, decide whether the row runs or is skipped.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.garderex.userapp.domain.model.GroupBuyingCenterOrder

internal class GroupBuyingItemContent(
    private val items: List<Any>,
    private val onOpenDetail: Function1<GroupBuyingCenterOrder, Unit>,
    private val onConfirm: Function1<GroupBuyingCenterOrder, Unit>,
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
          // Scope bits under mask 6: 4 means changed, 2 means unchanged.
          localChanged = localChanged or
              if (`$composer`.changed(value = scope)) {
                  4
              } else {
                  2
              }
      }
      if (`$changed` and 0x30 == 0) {
          // Index bits under mask 0x30: 32 means changed, 16 means unchanged.
          localChanged = localChanged or
              if (`$composer`.changed(value = it)) {
                  32
              } else {
                  16
              }
      }
      // The body is skipped only if shouldExecute says so; a masked value of 146 makes the first
      // argument false.
      if (`$composer`.shouldExecute(localChanged and 0x93 != 146, localChanged and 1)) {
          if (isTraceInProgress()) {
              traceEventStart(802480018,
                              localChanged,
                              -1,
                              "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
          }
          // Throws if the index is out of range or the entry is not a GroupBuyingCenterOrder.
          val order: GroupBuyingCenterOrder = items[it] as GroupBuyingCenterOrder
          // This replaceable group must be closed by the endReplaceGroup call after the card.
          `$composer`.startReplaceGroup(key = 1523727968)
          sourceInformation(`$composer`, "CN(order)*813@31260L53:OrderCenterPanels.kt#96y0sr")
          GroupBuyingCenterCard(order,
                                onOpenDetail,
                                onConfirm,
                                `$composer`,
                                GroupBuyingCenterOrder.`$stable`)
          `$composer`.endReplaceGroup()
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          // The composer jumps past this row's group and keeps what it drew before.
          `$composer`.skipToGroupEnd()
      }
    }
}
