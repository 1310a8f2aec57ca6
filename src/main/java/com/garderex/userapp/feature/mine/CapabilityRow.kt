/*
 * Pairs one capability test item with its title.
 */
package com.garderex.userapp.feature.mine

internal data class CapabilityRow(
    val item: CapabilityTestItem,
    val title: String,
)
