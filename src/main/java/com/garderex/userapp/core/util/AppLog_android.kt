/*
 * Android log writer: it prefixes every tag with UserApp/ and sends each level to the matching
 * android.util.Log call.
 */
package com.garderex.userapp.core.util

import android.util.Log

private const val PREFIX = "UserApp/"

internal fun platformWriteLog(level: AppLogLevel, tag: String, message: String, throwable: Throwable?) {
    // Any exception thrown by the logging call is swallowed.
    runCatching {
        when (level) {
            AppLogLevel.DEBUG -> Log.d(PREFIX + tag, message)
            AppLogLevel.ERROR -> Log.e(PREFIX + tag, message, throwable)
        }
    }
}
