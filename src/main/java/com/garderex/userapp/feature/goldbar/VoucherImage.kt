/*
 * One uploaded transfer voucher image on the gold bar payment page, by its uploaded URL.
 */
package com.garderex.userapp.feature.goldbar

data class VoucherImage(
    val url: String,
)
