/*
 * Pairs an integer key with a label and a status string.
 */
package com.garderex.userapp.feature.goldbar

data class GoldBarProgressStep(
    val key: Int,
    val label: String,
    val status: String,
)
