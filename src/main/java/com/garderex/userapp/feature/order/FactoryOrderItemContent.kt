/*
 * Draws one row of a lazy list of factory orders. It takes the row index, reads that entry from
 * the shared items list, casts it to FactoryCenterOrder and passes it to FactoryCenterCard with
 * the detail and confirm callbacks. Before drawing, it merges the caller's change flags with its
 * own checks of scope and index to decide whether the row runs or is skipped.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.garderex.userapp.domain.model.FactoryCenterOrder

internal class FactoryOrderItemContent(
    private val items: List<Any>,
    private val onOpenDetail: Function1<FactoryCenterOrder, Unit>,
    private val onConfirm: Function1<FactoryCenterOrder, Unit>,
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
          // Scope bits sit under mask 6: 4 marks the scope as changed, 2 as unchanged.
          localChanged = localChanged or
              if (`$composer`.changed(value = scope)) {
                  4
              } else {
                  2
              }
      }
      // Index bits sit under mask 0x30: 32 if the index changed, 16 if not.
      if (`$changed` and 0x30 == 0) {
          localChanged = localChanged or
              if (`$composer`.changed(value = it)) {
                  32
              } else {
                  16
              }
      }
      // Worked case: with caller flags 0 and neither value changed, localChanged is 2 or 16 = 18,
      // 18 and 0x93 is 18, which is not 146, so the body runs.
      if (`$composer`.shouldExecute(localChanged and 0x93 != 146, localChanged and 1)) {
          if (isTraceInProgress()) {
              traceEventStart(802480018,
                              localChanged,
                              -1,
                              "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
          }
          // Throws if the index is out of range or the entry is not a FactoryCenterOrder.
          val order: FactoryCenterOrder = items[it] as FactoryCenterOrder
          // Opens a replaceable group that endReplaceGroup closes below; both must run on this
          // path.
          `$composer`.startReplaceGroup(key = -1616647149)
          sourceInformation(`$composer`, "CN(order)*632@24554L49:OrderCenterPanels.kt#96y0sr")
          FactoryCenterCard(order,
                            onOpenDetail,
                            onConfirm,
                            `$composer`,
                            FactoryCenterOrder.`$stable`)
          `$composer`.endReplaceGroup()
          if (isTraceInProgress()) {
              traceEventEnd()
          }
      } else {
          // Nothing needs re-running, so the composer jumps past this row's group and keeps its
          // earlier content.
          `$composer`.skipToGroupEnd()
      }
    }
}
