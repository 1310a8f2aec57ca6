/*
 * Weight and per-gram base fee for one specification, kept as strings.
 */
package com.garderex.userapp.domain.model

data class CustomFactoryWeightConfig(
    val id: Long,
    val specificationName: String,
    val weight: String,
    val baseFeePerGramYuan: String
)
