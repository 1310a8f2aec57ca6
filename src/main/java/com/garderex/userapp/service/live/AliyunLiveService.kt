/*
 * App-wide entry to the Aliyun player SDK. initSDK runs once the first screen is ready: it builds
 * and releases one player to check that the SDK loads in this process, and only then reports the
 * SDK ready, so live rooms fall back to their web player until it has succeeded.
 */
package com.garderex.userapp.service.live

import android.content.Context
import com.aliyun.player.AliPlayerFactory
import com.garderex.userapp.core.util.AppLog

class AliyunLiveService(private val context: Context) {

    /**
     * Safe to call more than once; a failed attempt is retried by the next call.
     */
    fun initSDK() {
        if (sdkReady) return
        runCatching { AliPlayerFactory.createAliPlayer(context).release() }
            .onSuccess { sdkReady = true }
            .onFailure { AppLog.e(TAG, "阿里云播放器初始化失败", it) }
    }

    companion object {
        private const val TAG = "AliyunLiveService"

        @Volatile
        private var sdkReady = false

        fun isSdkReady(): Boolean = sdkReady
    }
}
