/*
 * One bar line in a material fee breakdown, with its amounts kept as strings.
 */
package com.garderex.userapp.domain.model

data class MaterialFeeBar(
    val id: Long,
    val name: String,
    val count: Int,
    val feePerGram: String,
    val unitWeight: String = "",
)
