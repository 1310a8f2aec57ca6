/*
 * String codes for the states a group-buy order passes through and for the actions taken on it.
 */
package com.garderex.userapp.domain.model

/**
 * Lookups in this set match exact, case-sensitive strings.
 */
val GROUP_BUY_ORDER_STATUSES = setOf("DEPOSIT_PENDING","GROUPING","EXIT_REVIEW_PENDING","SETTLEMENT_PENDING","FINAL_PAYMENT_PENDING","FULFILLMENT_PENDING","SHIPPING_PAYMENT_PENDING","WAIT_SHIP","WAIT_RECEIVE","WAIT_PICKUP","REFUND_PENDING","REFUNDED","CANCELLED","COMPLETED")

/** Operation codes for group-buy orders. */
val GROUP_BUY_ORDER_ACTIONS = setOf("EXIT","DEPOSIT_PAY","FINAL_PAYMENT_PAY","SELECT_FULFILLMENT","SHIPPING_PAY","RECEIVE")
