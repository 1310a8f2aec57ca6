package com.garderex.userapp.core.util

/** Log level shared across platforms. The Android implementation writes via android.util.Log
 *  (tag prefixed with "UserApp/").
 */
enum class AppLogLevel { DEBUG, ERROR }
