package com.garderex.userapp.domain.model

/**
 * 首页商品。
 *
 * 展示字段：
 *  - [laborCostPerGramYuan]：工费（元/克）
 *  - [additionalAmountYuan]：附加金（元）
 *  - [startPriceYuan]：起步价（元）
 *  - [weightGrams]：克重
 */
data class HomeProduct(
    val id: Long,
    val name: String,
    val imageUrl: String,
    val weightGrams: Double,
    val sales: Long,
    val laborCostPerGramYuan: String,
    val additionalAmountYuan: String,
    val startPriceYuan: String,
    /** 计价方式，默认 WEIGHT（重量计价）。 */
    val pricingMode: ProductPricingMode = ProductPricingMode.WEIGHT,
    /** 商户信息，可能为空。 */
    val merchant: com.garderex.userapp.domain.model.HomeMerchant? = null,
)
