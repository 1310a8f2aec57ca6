/*
 * An invisible pass-through screen: every delivered Intent, whether at creation or on re-delivery,
 * goes to WeChatAuth.handleIntent, and then the activity finishes at once.
 */
package uni.app.UNI9DE338F.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.garderex.userapp.core.platform.WeChatAuth

/**
 * 微信 OpenSDK 回调：把收到的 Intent 交给 WeChatAuth 处理后立即关闭。
 */
class WXPayEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatAuth.handleIntent(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Calling setIntent makes later getIntent calls return this newest Intent rather than the
        // one that first launched the activity.
        setIntent(intent)
        WeChatAuth.handleIntent(intent)
        finish()
    }
}
