package com.garderex.userapp.domain.model

/**
 * 定制工厂商品详情。
 */
data class CustomFactoryProductDetail(
    val id: Long,
    val name: String,
    val categoryId: Long,
    val categoryName: String,
    val images: List<String>,
    val metalType: String,
    val minWeight: String,
    val maxWeight: String,
    val weightTolerance: String,
    val deliveryDays: Int,
    val weightInputType: Boolean,
    val enableQuantitySelection: Boolean,
    val processList: List<CustomFactoryProcess>,
    val goldWeightConfigList: List<CustomFactoryWeightConfig>,
    val formItemList: List<CustomFactoryFormItem>
)
