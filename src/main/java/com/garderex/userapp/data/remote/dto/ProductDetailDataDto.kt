/*
 * Carries a decoded product detail response, grouping product info, attributes, SKU map and
 * merchant into one object.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.util.formatFixed
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.model.ProductAttrDef
import com.garderex.userapp.domain.model.ProductAttrValue
import com.garderex.userapp.domain.model.ProductMerchant
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input that leaves out any of these keys still decodes.
 */
@Serializable
data class ProductDetailDataDto(
    val productInfo: ProductDto? = null,
    val productAttr: List<ProductAttrDto>? = null,
    val productValue: Map<String, ProductSkuDto>? = null,
    val sbMerchant: ProductMerchantDto? = null
)

/*
 * Maps product-detail response DTOs to domain models. The detail conversion parses every SKU,
 * keyed by its comma-joined combination string, and narrows each attribute definition to the
 * values that appear at its position in some key. It then picks a default SKU with
 * defaultSelectKey and overwrites the product's image, unit price, stock, weight and fees with
 * that SKU's values when they are present. Money strings go through Money.ofYuan, and a parse
 * failure falls back to zero or to the product's own value.
 */

/** 将商品详情 DTO 转为领域模型 Product，并用默认 SKU 回填图片、价格、库存、重量等字段 */
fun ProductDetailDataDto.toDomain(): Product {
    // A missing productInfo is replaced by an empty ProductDto, so a product is always returned.
    val p = productInfo ?: ProductDto()
    // 先把所有 sku 解析出来（key 即 suk 组合值，用于缺省选中和默认属性值）
    val valueMap: Map<String, ProductAttrValue> = productValue?.entries
        ?.associate { (key, value) -> key to value.toDomain(key) }
        .orEmpty()
    // 再把产品属性定义 (颜色/尺码/克数…) 转换为领域模型
    val attrDefs: List<ProductAttrDef> = productAttr?.map { it.toDomain() }.orEmpty()
    // 用所有 sku 的组合 key (如 "10K,7号,泰金,足款") 给每个属性定义过滤出真实存在的值
    val availableSukCombos = valueMap.keys.toList()
    // Matching is positional: definition i is compared with the i-th comma-separated part of each
    // key. For example, with key "10K,7号" the second definition keeps "7号". The order of
    // productAttr must therefore follow the order of parts inside the keys.
    val filteredAttrDefs = attrDefs.mapIndexed { index, def ->
        val kept = def.attrValues.filter { v ->
            availableSukCombos.any { key ->
                key.split(",").getOrNull(index) == v
            }
        }
        // 若某个属性中无任何匹配，退回原值避免被全部干掉
        def.copy(attrValues = kept.ifEmpty { def.attrValues })
    }
    // An empty valueMap gives "", so defaultAttr is null and every field below keeps the product's
    // own value.
    val defaultKey = defaultSelectKey(valueMap)
    val defaultAttr = valueMap[defaultKey]
    val product = p.toDomain()
    // 默认 sku 的 storePrice（大于 0 且可解析时）换算成金额
    val storeMoney = defaultAttr?.storePrice?.takeIf { it > 0.0 }
        ?.let { runCatching { Money.ofYuan(formatFixed(it, 2)) }.getOrNull() }
    return product.copy(
        imageUrl = defaultAttr?.image?.takeIf { it.isNotBlank() } ?: product.imageUrl,
        // 固定单价：固定定价模式且默认 sku 有固定单价时用之，其次用 storePrice，再按 calcUnitPrice 计算，失败退回商品价格
        price = if (product.pricingMode.isFixed && defaultAttr != null && defaultAttr.fixedUnitPrice.fen > 0L) {
            defaultAttr.fixedUnitPrice
        } else if (storeMoney != null) {
            storeMoney
        } else if (defaultAttr != null) {
            // Any exception from calcUnitPrice or from the money parse falls back to the product
            // price. A storePrice that fails to parse is already null and so skips its branch.
            runCatching { Money.ofYuan(formatFixed(defaultAttr.calcUnitPrice(), 2)) }.getOrElse { product.price }
        } else {
            product.price
        },
        // 用默认 SKU 的库存回填，没有默认 SKU 时退回商品库存
        stock = defaultAttr?.stock ?: product.stock,
        // 默认重量 / 工费 / 附加费 / attrValueId 也回填
        weightGrams = defaultAttr?.weight?.takeIf { it > 0.0 } ?: product.weightGrams,
        weightText = defaultAttr?.weightText?.takeIf { it.isNotBlank() } ?: product.weightText,
        laborCostPerGram = defaultAttr?.price?.let { runCatching { Money.ofYuan(formatFixed(it, 2)) }.getOrNull() }
            ?: product.laborCostPerGram,
        additionalAmount = defaultAttr?.additionalAmount?.let { runCatching { Money.ofYuan(formatFixed(it, 2)) }.getOrNull() }
            ?: product.additionalAmount,
        attrValueId = defaultAttr?.id?.takeIf { it > 0 } ?: product.attrValueId,
        productAttr = filteredAttrDefs,
        productValue = valueMap,
        merchant = sbMerchant?.toDomain(),
    )
}

/**
 * 选一个默认的 SKU 组合 key（用于页面初次显示、默认属性面板等）。
 * 规则：把所有 combo key 按其中出现的第一个数字升序排（无数字的排最后），
 * 返回第一个有库存的 key；都没有库存时返回排序后的第一个。
 */
fun defaultSelectKey(productValue: Map<String, ProductAttrValue>): String {
    if (productValue.isEmpty()) return ""
    // Only the first number anywhere in the key counts. For example, "18K,9号" sorts by 18.0, while
    // "足款" gets Double.MAX_VALUE and goes last. Ties keep map order because sortedBy is stable.
    val numPrefix = Regex("""\d+(\.\d+)?""")
    val sorted = runCatching {
        productValue.keys.sortedBy { key ->
            numPrefix.find(key)?.value?.toDoubleOrNull() ?: Double.MAX_VALUE
        }
    }.getOrElse { productValue.keys.toList() }
    // A missing stock counts as 0, so such SKUs are only chosen by the fallback.
    return sorted.firstOrNull { (productValue[it]?.stock ?: 0) > 0 }
        ?: sorted.firstOrNull()
        ?: ""
}

/** 取默认 sku 的 attrValueId */
fun ProductDetailDataDto.firstAttrValueId(): Long {
    // Runs the whole conversion just to read one field.
    return toDomain().attrValueId
}

fun ProductAttrDto.toDomain(): ProductAttrDef {
    return ProductAttrDef(
        id = id,
        attrName = attrName.orEmpty(),
        // 服务端 attrValues 用逗号拼成字符串 "k14P黄,k18P黄,k14P白"，按逗号拆后变成列表
        attrValues = attrValues
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList(),
    )
}

/**
 * The map key stands in for suk when the DTO's suk is blank. price is parsed twice: as a double
 * for laborCostPerGram and as Money for fixedUnitPrice.
 */
fun ProductSkuDto.toDomain(mapKey: String = ""): ProductAttrValue = ProductAttrValue(
    id = id,
    suk = suk?.takeIf { it.isNotBlank() } ?: mapKey,
    // 后端 weight 是 String（"5.0"），这里解析为 double
    weight = weight?.toDoubleOrNull() ?: 0.0,
    weightText = weight.orEmpty(),
    price = price?.toDoubleOrNull() ?: 0.0,
    additionalAmount = additionalAmount?.toDoubleOrNull() ?: 0.0,
    stock = stock ?: 0,
    image = image.orEmpty(),
    sales = sales ?: 0,
    // 克重场景下用于算金价的每克金价；解析失败取 0
    storePrice = storePrice?.toDoubleOrNull() ?: 0.0,
    // 按 price 解析为固定单价；解析失败取 0，交给调用方兜底
    fixedUnitPrice = price.parseSkuMoneyOrZero(),
)

/**
 * A null, blank or unparsable string gives zero fen, never an exception.
 */
private fun String?.parseSkuMoneyOrZero(): Money = this?.takeIf { it.isNotBlank() }
    ?.let { runCatching { Money.ofYuan(it) }.getOrNull() }
    ?: Money.ofFen(0L)

fun ProductMerchantDto.toDomain(): ProductMerchant? {
    // Without a non-blank name the merchant maps to null, so the product's merchant is null too.
    val name = merchantName?.takeIf { it.isNotBlank() } ?: return null
    return ProductMerchant(
        id = id ?: 0L,
        merchantName = name,
        merchantLogo = merchantLogo.orEmpty(),
        merchantDescribe = merchantDescribe.orEmpty(),
    )
}
