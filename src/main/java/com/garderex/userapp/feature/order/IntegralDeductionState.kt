/*
 * Holds the integral deduction choice for an order. A selected count only takes effect once a
 * backend preview for that same count has come back, so a preview for an older count is ignored.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.IntegralDeductionConfig
import com.garderex.userapp.domain.model.IntegralDeductionPreview

/**
 * For example, with selectedCount 3 and a preview made for 2, confirmedPreview is null and
 * hasConfirmedSelection is false; setting the count to 0 makes it true with no preview.
 */
data class IntegralDeductionState(
  val config: IntegralDeductionConfig? = null,
  val preview: IntegralDeductionPreview? = null,
  // 用户已选但可能尚未预览的张数；仅在预览返回后才视为生效。
  val selectedCount: Int = 0,
  val apiUnavailable: Boolean = false,
  val previewLoading: Boolean = false,
  val availableIntegral: Int = 0,
  val maxUsable: Int = 0,
  val canUse: Boolean = false,
  val disabledReason: String = "",
  val validationMessage: String = "",
) {
  /** 仅返回与当前已选择数量一致的后端预览。 */
  val confirmedPreview: IntegralDeductionPreview?
    get() = preview?.takeIf { it.selectedCount == selectedCount }
  /** 0 张不需要预览；非 0 张必须有对应的预览。 */
  val hasConfirmedSelection: Boolean
    get() = selectedCount == 0 || confirmedPreview != null
}
