/*
 * Holds an order's after-sale eligibility, the refusal reason, and per-line previews.
 */
package com.garderex.userapp.domain.model

data class ItemAfterSalePreview(
  val orderId: Long,
  val orderNo: String,
  val canApply: Boolean,
  val cannotApplyReason: String,
  val items: List<ItemAfterSalePreviewItem>,
)
