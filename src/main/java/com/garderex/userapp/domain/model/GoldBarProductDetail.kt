/*
 * Holds one gold bar's detail-page data: its image list, HTML detail text, delivery cycle, stock,
 * sales and fees.
 */
package com.garderex.userapp.domain.model

data class GoldBarProductDetail(
    val id: Long,
    val name: String,
    val images: List<String>,
    val metalType: Int,
    val weightGrams: Double,
    val laborFeePerGramYuan: Double,
    val extraFeeYuan: Double,
    val stock: Int,
    val sales: Long,
    val detailHtml: String,
    val deliveryCycle: String
)
