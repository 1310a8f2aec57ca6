/*
 * Holds one product review as plain values; createdAt stays a String and score has no range check.
 */
package com.garderex.userapp.domain.model

data class ProductReview(
    val id: Long,
    val userId: Long,
    val userName: String,
    val avatarUrl: String,
    val score: Int,
    val content: String,
    val images: List<String>,
    val sku: String,
    val createdAt: String,
    val merchantReply: String
)
