/*
 * Groups a transfer's Int metal type, weight as text, phone and name.
 */
package com.garderex.userapp.feature.wallet

data class PendingMaterialTransfer(
    val metalType: Int,
    val weight: String,
    val phone: String,
    val name: String,
)
