package com.garderex.userapp.domain.model

/** 单条金属重量(type + weight)。 */
data class MetalWeightEntry(val type: Int, val weight: Double)
