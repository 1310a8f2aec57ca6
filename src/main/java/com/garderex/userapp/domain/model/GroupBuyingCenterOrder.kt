/*
 * Order record with combination name, images, joined and required people counts, total wage,
 * quantity, status and pinkId.
 */
package com.garderex.userapp.domain.model

data class GroupBuyingCenterOrder(
    val id: Long,
    val combinationName: String,
    val images: List<String>,
    val joinedPeople: Int,
    val people: Int,
    val totalWage: Double,
    val purchaseQuantity: Int,
    val status: Int,
    val pinkId: Long
)
