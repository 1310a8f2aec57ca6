/*
 * Maps a build-mode string to an ApiEnvironment and each ApiEnvironment to its set of endpoint
 * hosts. Callers first resolve a profile with profileForBuildMode, then pass it to environment to
 * get the AppEnvironmentConfig the network layer uses. The when over the enum is exhaustive, so
 * adding an ApiEnvironment constant forces a new branch here.
 */
package com.garderex.userapp.core.network

object AppConfig {
    const val APP_CODE = "kmp"

    /**
     * The input is trimmed and lowercased before matching, so " Prod " gives GO_PROD. Note that
     * "prod" maps to GO_PROD and "prodjava" maps to BETA; neither maps to PROD. Any unlisted mode
     * throws IllegalStateException via error(), so an unknown mode fails at startup rather than
     * picking a default.
     */
    fun profileForBuildMode(mode: String): ApiEnvironment {
        return when (mode.trim().lowercase()) {
            "dev", "test-device", "testjava" -> ApiEnvironment.TEST
            "prodjava" -> ApiEnvironment.BETA
            "test", "go-test" -> ApiEnvironment.GO_TEST
            "prod", "go-prod" -> ApiEnvironment.GO_PROD
            else -> error("不支持的 App 构建模式：$mode")
        }
    }

    /**
     * This applies the same normalisation as profileForBuildMode, but an unknown mode returns
     * false instead of throwing. The three modes listed here resolve to GO_PROD and BETA.
     */
    fun isProductionBuildMode(mode: String): Boolean =
        mode.trim().lowercase().let { it == "prod" || it == "prodjava" || it == "go-prod" }

    fun environment(profile: ApiEnvironment): AppEnvironmentConfig = when (profile) {
        // Only this profile and the three LOCAL_ profiles set skipLiveLoginOnLogin to true.
        ApiEnvironment.WEIMAX -> AppEnvironmentConfig(
            profile = profile,
            goRequestUrl = "http://127.0.0.1/go/api",
            javaDomain = "http://localhost:8081",
            quoteWsUrl = "ws://127.0.0.1:8099/ws/metal-price",
            liveDomain = "https://livetest.demo-shop.example",
            skipLiveLoginOnLogin = true,
        )

        ApiEnvironment.LOCAL_LI -> AppEnvironmentConfig(
            profile = profile,
            goRequestUrl = "http://192.168.124.65/go/api",
            javaDomain = "http://192.168.124.65:8081",
            quoteWsUrl = "wss://test.demo-shop.example/wsv1/ws/metal-price",
            liveDomain = "http://192.168.124.65:8888",
            skipLiveLoginOnLogin = true,
        )

        ApiEnvironment.LOCAL_ZHEN -> AppEnvironmentConfig(
            profile = profile,
            goRequestUrl = "https://test.demo-shop.example/go/api",
            javaDomain = "http://192.168.124.57:8081",
            quoteWsUrl = "wss://test.demo-shop.example/wsv1/ws/metal-price",
            liveDomain = "https://livetest.demo-shop.example",
            skipLiveLoginOnLogin = true,
        )

        ApiEnvironment.LOCAL_YE -> AppEnvironmentConfig(
            profile = profile,
            goRequestUrl = "https://test.demo-shop.example/go/api",
            javaDomain = "http://192.168.1.10:8081",
            quoteWsUrl = "wss://test.demo-shop.example/wsv1/ws/metal-price",
            liveDomain = "https://livetest.demo-shop.example",
            skipLiveLoginOnLogin = true,
        )

        ApiEnvironment.GO_LOCAL -> AppEnvironmentConfig(
            profile = profile,
            goRequestUrl = "http://10.0.2.2:3000/api",
            javaDomain = "http://10.0.2.2:8081",
            quoteWsUrl = "ws://10.0.2.2:8099/ws/metal-price",
            liveDomain = "http://10.0.2.2:8888",
            skipLiveLoginOnLogin = false,
        )

        ApiEnvironment.GO_USB -> AppEnvironmentConfig(
            profile = profile,
            goRequestUrl = "http://127.0.0.1:3000/api",
            javaDomain = "http://127.0.0.1:18081",
            quoteWsUrl = "ws://127.0.0.1:18081/api/front/ws/gold-quote/v2/public",
            liveDomain = "http://127.0.0.1:8888",
            skipLiveLoginOnLogin = false,
        )

        ApiEnvironment.TEST -> AppEnvironmentConfig(
            profile = profile,
            goRequestUrl = "https://test.demo-shop.example/go/api",
            javaDomain = "https://test.demo-shop.example/front-api",
            quoteWsUrl = "wss://test.demo-shop.example/wsv1/ws/metal-price",
            liveDomain = "https://livetest.demo-shop.example",
            skipLiveLoginOnLogin = false,
        )

        ApiEnvironment.PROD -> AppEnvironmentConfig(
            profile = profile,
            goRequestUrl = "https://beta.demo-shop.example/go/api",
            javaDomain = "https://www.demo-shop.example/front-api",
            quoteWsUrl = "wss://beta.demo-shop.example/wsv1/ws/metal-price",
            liveDomain = "https://live.demo-shop.example",
            skipLiveLoginOnLogin = false,
        )

        ApiEnvironment.BETA -> AppEnvironmentConfig(
            profile = profile,
            goRequestUrl = "https://beta.demo-shop.example/go/api",
            javaDomain = "https://beta.demo-shop.example/front-api",
            quoteWsUrl = "wss://beta.demo-shop.example/wsv1/ws/metal-price",
            liveDomain = "https://live.demo-shop.example",
            skipLiveLoginOnLogin = false,
        )

        // GO_PROD copies BETA and replaces only profile and javaDomain, so any other edit to BETA
        // also changes GO_PROD. The recursion ends because the BETA branch builds its config
        // directly.
        ApiEnvironment.GO_PROD -> environment(ApiEnvironment.BETA).copy(
            profile = profile,
            javaDomain = "https://go.demo-shop.example",
        )

        // GO_TEST is derived from TEST in the same way, keeping its other hosts and changing only
        // javaDomain.
        ApiEnvironment.GO_TEST -> environment(ApiEnvironment.TEST).copy(
            profile = profile,
            javaDomain = "https://gotest.demo-shop.example",
        )
    }
}
