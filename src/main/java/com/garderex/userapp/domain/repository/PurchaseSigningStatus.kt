/*
 * Lists the three signing states of a purchase: unsigned, then pending, then completed.
 */
package com.garderex.userapp.domain.repository

enum class PurchaseSigningStatus {
    UNSIGNED,
    PENDING,
    COMPLETED,
}
