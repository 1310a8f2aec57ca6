/*
 * Converts between numeric user ids and environment-prefixed peer ids, so a peer id built here
 * strips back to the same number.
 */
package com.garderex.userapp.core.im

import com.garderex.userapp.core.network.ApiConfig

// Prefixes the user id with the environment of the backend domain in use.
fun buildImPeerId(userId: Long): String {
    // A blank custom domain counts as unset, so the configured environment's domain is used
    // instead.
    val domain = ApiConfig.customDomain.value?.takeIf { it.isNotBlank() } ?: ApiConfig.current.javaDomain
    val prefix = when {
        domain.contains("www.service.example") || domain.contains("beta.service.example") -> "formal-"
        domain.contains("test.service.example") -> "test-"
        else -> "local-"
    }
    return "$prefix$userId"
}

/**
 * Removes each known prefix in turn before parsing, so "test-42" gives 42, and null, empty or
 * non-numeric text gives null.
 */
fun normalizeImUserId(value: String?): Long? {
    return value
        .orEmpty()
        .removePrefix("formal-")
        .removePrefix("test-")
        .removePrefix("local-")
        .toLongOrNull()
}
