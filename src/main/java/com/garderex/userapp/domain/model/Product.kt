/*
 * Holds a product's price, weight, labor cost per gram, surcharge, images, stock, pricing mode and
 * attribute data as an immutable value. Every field after description has a zero, empty or null
 * default, so callers need pass only id, name, price, image URL and description.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

// 商品：价格、图片、库存、描述、类目等字段。
data class Product(
    val id: Long,
    val name: String,
    val price: Money,
    val imageUrl: String,
    val description: String,
    val stock: Int? = null,
    val categoryId: Long? = null,
    val weightGrams: Double = 0.0,
    val weightText: String = "",
    val laborCostPerGram: Money = Money.ofFen(0),
    val additionalAmount: Money = Money.ofFen(0), // 附加费
    val sales: Int = 0,
    val sliderImages: List<String> = emptyList(),
    val detailContent: String = "",
    val metalType: Int = 0,
    // 定价模式；默认 WEIGHT。
    val pricingMode: ProductPricingMode = ProductPricingMode.WEIGHT,
    // 发货时效展示文本；默认空。
    val deliveryHours: String = "",
    // 属性值 id；默认 0。
    val attrValueId: Long = 0L,
    // 渠道价（分）；缺省 0。
    val storePrice: Money = Money.ofFen(0),
    // 产品属性清单定义；默认为空。
    val productAttr: List<ProductAttrDef> = emptyList(),
    // 属性名 → 属性值；默认为空 map。
    val productValue: Map<String, ProductAttrValue> = emptyMap(),
    // 门店上下文；无时为 null。
    val merchant: ProductMerchant? = null,
) {
    /**
     * Read from price.fen on every access, so it always matches price; as a body property it stays
     * out of equals, hashCode and copy.
     */
    val priceFen: Long
        get() = price.fen
}
