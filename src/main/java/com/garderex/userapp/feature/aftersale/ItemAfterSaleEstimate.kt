/*
 * Holds one item's after-sale estimate: the refund and weight as Strings, and the integral as an
 * Int.
 */
package com.garderex.userapp.feature.aftersale

data class ItemAfterSaleEstimate(
  val refundYuan: String,
  val integral: Int,
  val weight: String,
)
