package com.garderex.userapp.domain.model

/** 金条列表项 */
data class GoldBarProduct(
    val id: Long,
    val name: String,
    val imageUrl: String,
    val sales: Long,
    val metalType: Int,
    val weightGrams: Double,
    val laborFeePerGramYuan: Double,
    val extraFeeYuan: Double,
    val stock: Int
)
