/*
 * The Ktor engine of this platform: OkHttp. Plugins are added by the callers (createHttpClient,
 * createWebSocketClient, ImsApi) through config.
 */
package com.garderex.userapp.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

/** 平台 HTTP 客户端；[followRedirects] 为 `false` 时不跟随重定向。 */
fun createPlatformHttpClient(followRedirects: Boolean = true): HttpClient = HttpClient(OkHttp) {
    this.followRedirects = followRedirects
}
