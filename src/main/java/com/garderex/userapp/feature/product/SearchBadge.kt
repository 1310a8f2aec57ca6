/*
 * Fixed set of badge kinds that a search entry can carry.
 */
package com.garderex.userapp.feature.product

enum class SearchBadge {
    HOT,
    RISING,
    NEW,
}
