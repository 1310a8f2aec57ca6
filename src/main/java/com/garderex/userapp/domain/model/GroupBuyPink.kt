/*
 * Immutable group-buy order record: weights, wages, prices and fees are strings, and only id and
 * expressWay are numeric.
 */
package com.garderex.userapp.domain.model

data class GroupBuyPink(
	val id: Long,
	val defaultWeight: String,
	val actualWeight: String,
	val actualWeights: String,
	val wage: String,
	val totalWage: String,
	val totalPrice: String,
	val expressFee: String,
	val expressWay: Int,
	val expressAddress: String,
	val trackingNumber: String,
	val payType: String,
)
