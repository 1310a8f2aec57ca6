/*
 * Pairs a chosen ApiEnvironment with a custom domain that may be null.
 */
package com.garderex.userapp.core.network

data class SavedApiEnvironment(
    val environment: ApiEnvironment,
    val customDomain: String?,
)
