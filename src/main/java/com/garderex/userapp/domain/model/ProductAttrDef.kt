package com.garderex.userapp.domain.model

// 产品属性定义：属性 id、属性名及其可选值。
data class ProductAttrDef(
    val id: Long,
    val attrName: String,
    val attrValues: List<String>,
)
