/*
 * Pairs an orderInfoId with a qty; neither is range-checked here.
 */
package com.garderex.userapp.domain.model

data class ItemAfterSaleApplyLine(val orderInfoId: Long, val qty: Int)
