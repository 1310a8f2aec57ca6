/*
 * Turns one backend order JSON object into a CustomerOrder display model, reading different keys
 * for each order type. value reads a field as text, and firstText returns the first non-blank
 * value from a list of alternative key spellings. toCustomerOrder finds the first non-empty item
 * array and reads the nested product object from it. It then builds a header, a name, a details
 * line, an amount and an image. A missing or non-primitive field reads as an empty string, blank
 * parts are dropped before joining, and a blank name becomes the type label.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.domain.repository.CustomerOrder
import com.garderex.userapp.domain.repository.CustomerOrderType

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun JsonObject.value(name: String): String {
    // A JSON null, nested object, array or absent key all read as "".
    return (this[name] as? JsonPrimitive)?.contentOrNull.orEmpty()
}

/**
 * 把后端返回的订单字典归一成列表/详情通用的模型。后端各业务订单键名不统一
 * （有的顶层 storeName/cartNum 为空，要下钻到 cartInfo[].productInfo），所以按业务类型挑字段。
 */
private fun JsonObject.toCustomerOrder(
    type: CustomerOrderType,
    id: String,
    number: String,
): CustomerOrder {
    // 商品明细数组：取第一个非空的
    val items = listOf("orderInfoList", "cartInfo", "orderInfo", "productList")
        .firstNotNullOfOrNull { (this[it] as? JsonArray)?.takeIf(JsonArray::isNotEmpty) }
    // With no usable item array, an empty object stands in, so every lookup on item or product
    // returns "" and nothing throws.
    val item = items?.firstOrNull() as? JsonObject
        ?: JsonObject(emptyMap())
    // When there is no nested product object under either spelling, product is the item itself, so
    // MALL lookups fall back to the same object.
    val product = (item["productInfo"] as? JsonObject)
        ?: (item["product_info"] as? JsonObject)
        ?: item

    val name = when (type) {
        CustomerOrderType.MALL -> item.firstText("storeName", "store_name").ifBlank { product.firstText("storeName", "store_name") }
        // SECKILL reads top-level keys first and uses the first item only when both are blank;
        // MALL works the other way round.
        CustomerOrderType.SECKILL -> firstText("productName", "storeName").ifBlank { item.firstText("productName", "storeName") }
        CustomerOrderType.GOLD_BAR, CustomerOrderType.CUSTOM -> value("productName")
        CustomerOrderType.GROUP_DEPOSIT, CustomerOrderType.GROUP_FINAL ->
            firstText("productName", "activityName")
        // Any metalType outside the three listed codes, including a missing one, shows the plain
        // type label.
        CustomerOrderType.TRANSFER -> when (value("metalType")) {
            "1" -> "黄金补料"
            "2" -> "铂金补料"
            "3" -> "白银补料"
            else -> type.label
        }
        CustomerOrderType.WITHDRAW,
        CustomerOrderType.RECHARGE,
        -> type.label
    }.ifBlank { type.label }

    val quantity = when (type) {
        CustomerOrderType.MALL, CustomerOrderType.SECKILL ->
            item.firstText("cartNum", "cart_num", "payNum")
        else -> value("quantity")
    }
    val weight = when (type) {
        CustomerOrderType.GOLD_BAR, CustomerOrderType.TRANSFER -> value("weight")
        CustomerOrderType.CUSTOM -> firstText("weightValue", "weight")
        CustomerOrderType.GROUP_DEPOSIT, CustomerOrderType.GROUP_FINAL -> value("totalWeight")
        CustomerOrderType.SECKILL -> firstText("totalWeight", "weight")
        else -> ""
    }
    val price = when (type) {
        CustomerOrderType.MALL -> firstText("payPrice", "pay_price")
        CustomerOrderType.SECKILL -> firstText("payPrice", "payFee")
        CustomerOrderType.GOLD_BAR -> value("payAmount")
        CustomerOrderType.CUSTOM, CustomerOrderType.TRANSFER -> value("totalAmount")
        CustomerOrderType.GROUP_DEPOSIT -> value("depositDue")
        CustomerOrderType.GROUP_FINAL -> value("finalDue")
        CustomerOrderType.WITHDRAW -> value("extractPrice")
        CustomerOrderType.RECHARGE -> value("price")
    }
    val priceLabel = when (type) {
        CustomerOrderType.WITHDRAW -> "提现"
        CustomerOrderType.RECHARGE -> "充值"
        CustomerOrderType.GROUP_DEPOSIT -> "应付定金"
        CustomerOrderType.GROUP_FINAL -> "应付尾款"
        else -> "订单金额"
    }
    val image = when (type) {
        CustomerOrderType.MALL -> item.value("image").ifBlank { product.value("image") }
        CustomerOrderType.SECKILL -> value("image").ifBlank { item.value("image") }
        CustomerOrderType.GOLD_BAR, CustomerOrderType.CUSTOM -> value("productImage")
        CustomerOrderType.GROUP_DEPOSIT, CustomerOrderType.GROUP_FINAL -> value("mainImage")
        else -> ""
    }
    // Example: createTime set and every status key blank gives just the time, with no trailing
    // separator.
    val header = listOf(
        firstText("createTime", "payTime"),
        firstText("statusName", "statusDesc", "statusStr", "orderStatus", "orderStatusMsg"),
    ).filter(String::isNotBlank).joinToString(" · ")
    // Example: a GOLD_BAR order with weight "5", quantity "2" and no spec reads "5g · ×2".
    val details = listOf(
        firstText("specName", "process").ifBlank { item.value("sku") },
        weight.takeIf(String::isNotBlank)?.let { "${it}g" }.orEmpty(),
        quantity.takeIf(String::isNotBlank)?.let { "×$it" }.orEmpty(),
        // 明细多于一件时补充件数
        items?.size?.takeIf { it > 1 }?.let { "等${it}项商品" }.orEmpty(),
    ).filter(String::isNotBlank).joinToString(" · ")
    // Example: a RECHARGE order with price "100" becomes "充值 ¥100"; a blank price leaves the
    // amount empty.
    val amount = price.takeIf(String::isNotBlank)?.let { "$priceLabel ¥$it" }.orEmpty()
    return CustomerOrder(type, id, number, header, name, details, amount, image)
}

/**
 * Keys are tried in order and the first non-blank one wins, so earlier keys take priority even
 * when later keys also have values.
 */
private fun JsonObject.firstText(vararg keys: String): String {
    return keys.firstNotNullOfOrNull { key -> value(key).takeIf(String::isNotBlank) }.orEmpty()
}
