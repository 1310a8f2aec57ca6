package com.garderex.userapp.domain.model

/** 定制加工商品 */
data class CustomFactoryProduct(
    val id: Long,
    val name: String,
    val imageUrl: String,
    val feePerGramYuan: String,
    val salesCount: Int,
    val categoryId: Long = 0L,
    val categoryName: String = ""
)
