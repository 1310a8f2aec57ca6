/*
 * Holds sign-in day count, optional balance, and today's status, defaulting false.
 */
package com.garderex.userapp.domain.model

data class BeiMallSignInfo(
    val totalDays: Int,
    val balance: Int?,
    val signedToday: Boolean = false,
)
