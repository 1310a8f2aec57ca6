/*
 * WeChat's login, share and mini-program answers arrive here; like WXPayEntryActivity, the screen
 * hands every delivered Intent to WeChatAuth.handleIntent and finishes at once.
 */
package uni.app.UNI9DE338F.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.garderex.userapp.core.platform.WeChatAuth

/**
 * 微信 OpenSDK 登录/分享回调：把收到的 Intent 交给 WeChatAuth 处理后立即关闭。
 */
class WXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatAuth.handleIntent(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        WeChatAuth.handleIntent(intent)
        finish()
    }
}
