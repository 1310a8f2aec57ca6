/*
 * Masks a string's middle with stars, keeping prefix leading and suffix trailing characters;
 * strings that are too short become all stars.
 */
package com.garderex.userapp.feature.profile

internal fun maskVerificationNumber(value: String, prefix: Int, suffix: Int): String =
    if (value.length <= prefix + suffix) {
        "*".repeat(value.length)
    } else {
        value.take(prefix) + "*".repeat(value.length - prefix - suffix) + value.takeLast(suffix)
    }
