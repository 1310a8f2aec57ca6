/*
 * Process-wide holder for the application Context injected for audio recording; Volatile makes it
 * visible across threads.
 */
package com.garderex.userapp.core.platform

import android.content.Context

/**
 * 保存注入的应用 [Context]，供录音使用。
 */
object AndroidAudioRecorderBridge {
    @Volatile
    var appContext: Context? = null
        private set

    fun setAppContext(context: Context) {
        appContext = context
    }
}
