/*
 * Maps gender strings to numeric sex codes ignoring case, falling back to 0.
 */
package com.garderex.userapp.data.remote.api

private const val ADDRESS_PAGE_SIZE = 50

private fun String.toBackendSex(): Int = when (lowercase()) {
    "male", "m", "1" -> 1
    "female", "f", "2" -> 2
    "secret", "3" -> 3
    else -> 0
}
