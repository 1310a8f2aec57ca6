/*
 * Only holds an application Context, marked volatile so a write is seen on every thread.
 */
package com.garderex.userapp.core.platform

import android.content.Context

object AndroidClipboardTextReaderBridge {
    @Volatile
    var appContext: Context? = null
        private set

    fun setAppContext(context: Context) {
        appContext = context
    }
}
