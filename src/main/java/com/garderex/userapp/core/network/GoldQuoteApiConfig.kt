/*
 * Address of the legacy gold-quote WebSocket. It follows ApiConfig's environment (its quoteWsUrl)
 * once followAppEnvironment has run; before that it uses the default TEST environment.
 */
package com.garderex.userapp.core.network

object GoldQuoteApiConfig {
    private var url: () -> String = { AppConfig.environment(ApiEnvironment.TEST).quoteWsUrl }

    /** 之后 [wsUrl] 取自 [ApiConfig] 当前环境，环境切换即时生效。 */
    fun followAppEnvironment() {
        url = { ApiConfig.quoteWsUrl }
    }

    /** 行情 WebSocket 地址。 */
    val wsUrl: String get() = url()
}
