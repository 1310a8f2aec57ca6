package com.garderex.userapp.domain.model

/** 单行商品：售后进度分项与可售后上限见类内文档。 */
data class ItemAfterSalePreviewItem(
  val orderInfoId: Long,
  val productId: Long,
  val productName: String,
  val image: String,
  val sku: String,
  val payQty: Int,
  /** 可售后数量上限 */
  val availableQty: Int,
  val estimatedRefundYuan: String,
  val estimatedIntegral: Int,
  val estimatedReturnWeight: String,
  val pendingQty: Int = 0,
  /** 退货待收货数量 */
  val waitReceiptQty: Int = 0,
  val processingQty: Int = 0,
  val successQty: Int = 0,
  val lineRefundableYuan: String = "",
  val lineRefundableIntegral: Int? = null,
)
