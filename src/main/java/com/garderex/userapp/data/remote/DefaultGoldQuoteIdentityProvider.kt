/*
 * Supplies the starting quote identity: anonymous, with no user id.
 */
package com.garderex.userapp.data.remote

internal suspend fun defaultGoldQuoteIdentity(): GoldQuoteIdentity {
    return GoldQuoteIdentity(userId = null)
}
