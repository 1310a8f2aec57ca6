/*
 * Shared rules for matching flash-sale groups across reloads and choosing which one to select.
 * Fixed markers in the title or status name mark history groups. Two groups match when their
 * stable keys are equal, when both are history groups, or when neither is and they share a
 * non-blank date.
 */
@file:JvmName("FlashSaleViewModelKt")

package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.domain.model.FlashSaleGroup

/** Identifies a group across reloads: its id together with its date. */
val FlashSaleGroup.stableKey: String get() = "$id:$groupDate"

fun isHistoryFlashSaleGroup(group: FlashSaleGroup): Boolean {
    return group.groupTitle.contains("历史") || group.groupStatusName.contains("记录")
}

fun isSameFlashSaleGroup(first: FlashSaleGroup, second: FlashSaleGroup): Boolean {
    if (first.stableKey == second.stableKey) return true
    val currentIsHistory = isHistoryFlashSaleGroup(first)
    val otherIsHistory = isHistoryFlashSaleGroup(second)
    if (currentIsHistory || otherIsHistory) return currentIsHistory && otherIsHistory
    return first.groupDate.isNotBlank() && first.groupDate == second.groupDate
}

fun resolveFlashSaleGroupIndex(
    groups: List<FlashSaleGroup>,
    preferredKey: String?,
    preferredGroup: FlashSaleGroup? = null,
    keepHistory: Boolean,
    preserveNonHistory: Boolean
): Int {
    // Returns 0 for an empty list; the caller then finds no group at that index.
    if (groups.isEmpty()) return 0
    val preferredIndex = groups.indexOfFirst { group ->
        group.stableKey == preferredKey || (preferredGroup != null && isSameFlashSaleGroup(group, preferredGroup))
    }
    if (preferredIndex >= 0) {
        val preferred = groups[preferredIndex]
        // A found preferred group is kept only when the flags allow it; otherwise the first
        // non-history group is used, or 0 if every group is history.
        if (keepHistory || (preserveNonHistory && !isHistoryFlashSaleGroup(preferred)))
            return preferredIndex
    }
    val firstNonHistory = groups.indexOfFirst { !isHistoryFlashSaleGroup(it) }
    return if (firstNonHistory >= 0) firstNonHistory else 0
}

fun groupHasMore(group: FlashSaleGroup): Boolean {
    // Uses the same test as appending, with the page size fixed at 20.
    return if (group.totalCount > 0) group.products.size < group.totalCount else group.products.size >= 20
}
