/*
 * Lists the reasons a sell weight entry fails validation, such as exceeding the balance.
 */
package com.garderex.userapp.feature.wallet

enum class SellWeightIssue {
    Missing,
    BelowMinimum,
    TooPrecise,
    ExceedsBalance
}
