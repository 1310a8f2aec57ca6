package com.garderex.userapp.feature.aftersale

/** 售后详情中的商品行。 */
data class AfterSaleProductUi(val name: String, val image: String, val sku: String, val qty: Int)
