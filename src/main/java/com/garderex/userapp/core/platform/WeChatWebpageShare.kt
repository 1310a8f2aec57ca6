package com.garderex.userapp.core.platform

/**
 * 微信网页分享参数（纯 Kotlin 数据类）。
 */
data class WeChatWebpageShare(
    val title: String,
    val description: String,
    val webpageUrl: String,
    val thumbnailUrl: String = "",
    val scene: WeChatShareScene = WeChatShareScene.SESSION,
    /**
     * 预制缩略图资源路径，为空表示不使用预制资源。
     */
    val thumbnailResourcePath: String = "",
)
