/*
 * An immutable endpoint set for one environment; AppConfig.environment builds one for each
 * ApiEnvironment.
 */
package com.garderex.userapp.core.network

data class AppEnvironmentConfig(
    val profile: ApiEnvironment,
    val goRequestUrl: String,
    val javaDomain: String,
    val quoteWsUrl: String,
    val liveDomain: String,
    val skipLiveLoginOnLogin: Boolean,
)
