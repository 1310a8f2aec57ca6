package com.garderex.userapp.domain.model

/** 加工工艺选项 */
data class CustomFactoryProcess(
    val id: Long,
    val name: String,
    val feePerGramYuan: String
)
