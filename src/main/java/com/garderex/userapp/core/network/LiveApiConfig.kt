/*
 * Addresses of the live service: the REST prefix under /api/v3/live, other /api/v3 endpoints, the
 * chat WebSocket base and the anchor pages. They follow ApiConfig's environment (its liveDomain)
 * once followAppEnvironment has run; before that they use the default TEST environment.
 */
package com.garderex.userapp.core.network

object LiveApiConfig {
    /** 商家中心链接的企业编码（与 App 的 shuibei scheme 同名）。 */
    const val ENTERPRISE_CODE = "shuibei"

    private var domain: () -> String = { AppConfig.environment(ApiEnvironment.TEST).liveDomain }

    /** 之后的地址都取自 [ApiConfig] 当前环境的直播域名，环境切换即时生效。 */
    fun followAppEnvironment() {
        domain = { ApiConfig.liveBaseUrl }
    }

    /** 直播域名根，例如 `http://127.0.0.1:8888`。 */
    val baseUrl: String get() = domain().trimEnd('/')

    /** 直播接口前缀 `{baseUrl}/api/v3/live`。 */
    val apiPrefix: String get() = endpointUrl("/live")

    /** WebSocket 根：http → ws，https → wss。 */
    val wsBaseUrl: String get() = "ws" + baseUrl.removePrefix("http")

    /** `/api/v3` 下的完整地址，例如 `/live/user/activity`。 */
    fun endpointUrl(path: String): String = "$baseUrl/api/v3/${path.trimStart('/')}"
}
