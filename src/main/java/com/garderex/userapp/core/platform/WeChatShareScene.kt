/*
 * Selects the WeChat share target; WeChatWebpageShare defaults to SESSION.
 */
package com.garderex.userapp.core.platform

/** 微信分享场景：会话、朋友圈。 */
enum class WeChatShareScene {
    SESSION,
    TIMELINE,
}
