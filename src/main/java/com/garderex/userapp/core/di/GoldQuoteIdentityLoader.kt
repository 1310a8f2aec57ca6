/*
 * Builds a gold-quote identity from the stored session's user id, or from null when no session is
 * stored.
 */
package com.garderex.userapp.core.di

import com.garderex.userapp.data.remote.GoldQuoteIdentity

internal class GoldQuoteIdentityLoader(
    private val module: SharedModule,
) {
    suspend operator fun invoke(): GoldQuoteIdentity = GoldQuoteIdentity(module.sessionDao.getSession()?.userId)
}
