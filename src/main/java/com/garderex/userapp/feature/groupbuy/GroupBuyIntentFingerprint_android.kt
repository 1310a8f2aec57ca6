/*
 * Returns the lowercase hex SHA-256 of the UTF-8 text, always two digits per byte and 64
 * characters in total.
 */
package com.garderex.userapp.feature.groupbuy

import java.security.MessageDigest

internal fun groupBuyIntentFingerprint(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { byte -> (byte.toInt() and 0xff).toString(16).padStart(2, '0') }
}
