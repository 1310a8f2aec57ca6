/*
 * Names the platform as "Android" followed by the SDK level, e.g. "Android 34".
 */
package com.garderex.userapp

import android.os.Build

class AndroidPlatform : Platform {
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
