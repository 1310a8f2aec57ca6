/*
 * Pairs the mall home page's category list with its product list.
 */
package com.garderex.userapp.domain.model

data class BeiMallHome(
    val categories: List<BeiMallCategory>,
    val products: List<BeiMallProduct>,
)
