/*
 * Pairs each sort order with its wire string, and only the first three carry a recommendation
 * label.
 */
package com.garderex.userapp.domain.model

/** Mutually exclusive ordering options. */
 enum class ShopSort(val wire: String, val recommendation: String? = null) {
    DEFAULT("recommended", "综合推荐"),
    WEIGHT_DESC("weight_desc", "克重高到低"),
    WEIGHT_ASC("weight_asc", "克重低到高"),
    SALES("sales"),
    LABOR_ASC("labor_asc"),
    LABOR_DESC("labor_desc"),
}
