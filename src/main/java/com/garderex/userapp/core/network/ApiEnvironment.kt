/*
 * Lists the backend targets that can be selected, each pairing a stored profile name with a
 * display label. The domain is not stored here but looked up from AppConfig on every read.
 */
package com.garderex.userapp.core.network

enum class ApiEnvironment(val profileName: String, val label: String) {
    WEIMAX("weimax", "本机环境"),
    LOCAL_LI("local_zhao", "赵本地环境"),
    LOCAL_ZHEN("local_qian", "钱本地环境"),
    LOCAL_YE("local_sun", "孙本地环境"),
    GO_LOCAL("go_local", "本机 Go 服务（模拟器）"),
    GO_USB("go_usb", "本机 Go 服务（USB 真机）"),
    TEST("test", "测试环境"),
    PROD("prod", "旧生产环境"),
    BETA("beta", "生产环境"),
    GO_PROD("go-prod", "Go 内测正式环境"),
    GO_TEST("go-test", "Go 内测测试环境");

    /**
     * 域名统一由 [AppConfig] 维护。
     */
    val javaDomain: String get() = AppConfig.environment(this).javaDomain
}
