/*
 * Bundles group entries and activities into one group-buy list page.
 */
package com.garderex.userapp.domain.model

data class GroupBuyListPage(
    val groups: List<GroupBuyGroup>,
    val activities: List<GroupBuyActivity>,
)
