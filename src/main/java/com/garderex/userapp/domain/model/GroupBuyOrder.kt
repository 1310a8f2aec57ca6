/*
 * Immutable value object for one group-buy order: product attributes and selected spec option,
 * participant counts, start and stop times, payment, weight and fee values, and its GroupBuyPink.
 */
package com.garderex.userapp.domain.model

/**
 * Money and weight values stay strings, and status and goldType stay raw ints, so callers parse or
 * map them.
 */
data class GroupBuyOrder(
    val id: Long,
    val orderId: String,
    val combinationId: Long,
    val combinationName: String,
    val images: List<String>,
    val productAttributes: List<GroupBuySelectedAttribute>,
    val productAttrValue: GroupBuySpecOption?,
    val joinedPeople: Int,
    val people: Int,
    val purchaseQuantity: Int,
    val status: Int,
    val addTimeMs: Long,
    val stopTimeMs: Long,
    val payType: String,
    val earnestPayType: String,
    val earnest: String,
    val defaultWeight: String,
    val actualWeight: String,
    val actualWeights: String,
    val weightDetails: List<String>,
    val additionalFee: String,
    val residualWeight: String,
    val goldType: Int,
    val addressId: Long,
    val pink: GroupBuyPink
)
